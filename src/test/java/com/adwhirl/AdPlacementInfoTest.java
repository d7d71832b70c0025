package com.adwhirl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adwhirl.obj.Ration;
import com.quameto.android.solitaires.CardGameApplication;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** How the interstitial placement picks its networks: hint, then priority order, then weight. */
@RunWith(RobolectricTestRunner.class)
public class AdPlacementInfoTest {

    // listed out of priority order; type 3 has no weight
    private static final String RATIONS = "[{type:2,nname:facebook,weight:40,priority:2,key:fb},"
            + "{type:1,nname:admob,weight:60,priority:1,key:am},{type:3,nname:other,weight:0,priority:3,key:ot}]";

    @Before
    public void setUp() {
        CardGameApplication.getAdWhirlManager();
        AdWhirlManager.getPrefsEditor().remove("IADHint").commit();
    }

    private static AdPlacementInfo placement(Integer hint) throws Exception {
        return new AdPlacementInfo(new JSONArray(RATIONS), hint == null ? null : new JSONObject().put("providerId", hint));
    }

    @Test
    public void hintFirstThenRolloverByPriorityThenWeightedPick() throws Exception {
        AdPlacementInfo info = placement(3);
        List<Integer> failedHints = new ArrayList<>();
        assertEquals(3, info.getNextRation(failedHints::add).type);
        assertEquals(-1, AdWhirlManager.getPrefs().getInt("IADHint", 0));
        // each network that fails hands over to the next by priority, wrapping round
        assertEquals(1, info.getNextRation(failedHints::add).type);
        assertEquals(2, info.getNextRation(failedHints::add).type);
        // all tried: a weighted pick, never the weightless one
        assertTrue(info.getNextRation(failedHints::add).type != 3);
        assertTrue(failedHints.isEmpty());

        // a stored hint wins over the config's
        AdWhirlManager.getPrefsEditor().putInt("IADHint", 2).commit();
        assertEquals(2, placement(3).getNextRation(failedHints::add).type);

        // a hint naming no listed network is reported, and a listed one is served
        AdWhirlManager.getPrefsEditor().putInt("IADHint", 9).commit();
        assertTrue(placement(null).getNextRation(failedHints::add).type != 3);
        assertEquals(List.of(9), failedHints);
    }

    @Test
    public void weightedPickFollowsTheWeights() throws Exception {
        int[] picks = new int[4];
        for (int i = 0; i < 2000; i++)
            picks[placement(null).getNextRation(null).type]++;
        assertEquals(0, picks[3]);
        assertTrue("admob " + picks[1], picks[1] > 1100 && picks[1] < 1300);
    }

    @Test
    public void brokenEntryKeepsTheEarlierOnes() throws Exception {
        AdPlacementInfo info = new AdPlacementInfo(new JSONArray(
                "[{type:2,nname:facebook,weight:40,priority:2,key:fb},{type:1,nname:admob,priority:1},"
                        + "{type:3,nname:other,weight:5,priority:3,key:ot}]"), null);
        List<Ration> rations = info.getRationsList();
        assertEquals(1, rations.size());
        assertEquals(2, info.getNextRation(null).type);
        assertEquals(2, info.getNextRation(null).type);
    }
}
