package com.quameto.android.solitaires;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

/**
 * Keeps a screen's views and state apart from the activity that shows them, so a layout can be
 * inflated once and re-attached to each new activity instance.
 */
public abstract class ViewModelX<T extends View> implements View.OnClickListener {
  private ActivityX attachedActivity;
  private T rootView;

  public void attachActivity(SolitaireStubActivity activity) {
    attachedActivity = (ActivityX) activity;
  }

  /**
   * Detaches only the activity that is attached: a newer instance may already have taken over.
   */
  public void detachActivity(SolitaireStubActivity activity) {
    if (attachedActivity == activity) {
      attachedActivity = null;
    }
  }

  public ActivityX getAttachedActivity() {
    return attachedActivity;
  }

  public void finishActivityWithResult(int resultCode) {
    if (attachedActivity != null) {
      attachedActivity.setResult(resultCode);
      attachedActivity.finish();
    }
  }

  void setRootView(T root) {
    rootView = root;
  }

  T getRootView() {
    return rootView;
  }

  /**
   * A lazily bound view: get(parent) looks it up once under the given parent and caches it;
   * get() returns the cached view, or null before it is bound.
   */
  public static class ViewById<T extends View> {
    private final int id;
    protected Object object;

    public ViewById(int id) {
      this.id = id;
    }

    @SuppressWarnings("unchecked")
    public <V extends T> V get() {
      return (V) object;
    }

    @SuppressWarnings("unchecked")
    public <V extends T> V get(View parent) {
      if (object == null) {
        object = parent.findViewById(id);
      }
      return (V) object;
    }

    /**
     * Removes the view found under parent from its own parent, so it is neither shown nor bound.
     */
    public void removeSelf(ViewGroup parent) {
      View view = parent.findViewById(id);
      if (view != null) {
        ViewParent owner = view.getParent();
        if (owner instanceof ViewGroup) {
          ((ViewGroup) owner).removeView(view);
        }
      }
      object = null;
    }
  }
}
