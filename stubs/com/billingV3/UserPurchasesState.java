// Stand-in for the billingV3 purchases state: nothing is ever purchased here (answers unpaid).
package com.billingV3;

public class UserPurchasesState {
    private static UserPurchasesState instance;

    public static synchronized UserPurchasesState getInstance() {
        if (instance == null) instance = new UserPurchasesState();
        return instance;
    }
}
