/*
 * Wraps the three ThorCallback hooks so that each first asks shouldCallback whether the owner
 * given to the constructor is still usable. It forwards to the WithLifecycle methods only when it
 * is. Failures also pass through formatThorException first, so the subclass always gets a non-null
 * exception that has a description. Subclasses supply onSuccessWithLifecycle and
 * onFailureWithLifecycle and may override onFinishedWithLifecycle.
 */
package com.jalnelix.android.lib.protocol.thor;

import android.app.Activity;
import android.app.Fragment;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;

import androidx.core.view.ViewCompat;

import com.jalnelix.android.lib.adaptee.TypeToken;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;

/**
 * Callback that drops every result once its owner (activity, fragment or view) is gone. The owners
 * are held weakly so a pending request does not keep them alive. Only one owner reference is ever
 * set. The Class, TypeToken and Type constructors set none: with no owner to outlive, every result
 * is delivered.
 */
public abstract class ThorLifecycleCallback<T> extends ThorCallback<T> {

    private WeakReference<Activity> mActivityWeakRef;
    private WeakReference<Fragment> mFragmentWeakRef;
    private WeakReference<androidx.fragment.app.Fragment> mSupportFragmentWeakRef;
    private WeakReference<View> mViewWeakRef;

    public ThorLifecycleCallback(Activity mActivity) {
        // The cast picks the Class overload of the superclass constructor and passes no result
        // type. The other three owner constructors do the same.
        super((Class) null);

        mActivityWeakRef = new WeakReference<>(mActivity);
    }

    public ThorLifecycleCallback(Fragment mFragment) {
        super((Class) null);

        mFragmentWeakRef = new WeakReference<>(mFragment);
    }

    public ThorLifecycleCallback(androidx.fragment.app.Fragment mFragment) {
        super((Class) null);

        mSupportFragmentWeakRef = new WeakReference<>(mFragment);
    }

    public ThorLifecycleCallback(View mView) {
        super((Class) null);

        mViewWeakRef = new WeakReference<>(mView);
    }

    public ThorLifecycleCallback(Class<T> clazz) {
        super(clazz);
    }

    public ThorLifecycleCallback(TypeToken<T> typeRef) {
        super(typeRef);
    }

    public ThorLifecycleCallback(Type type) {
        super(type);
    }

    @Override
    public final void onSuccess(ThorStatus status, T data) {
        if (!shouldCallback()) {
            return;
        }

        onSuccessWithLifecycle(status, data);
    }

    @Override
    public final void onFailure(ThorException e) {
        if (!shouldCallback()) {
            return;
        }

        // A null e becomes a DEFAULT_ERROR exception here, so onFailureWithLifecycle never
        // receives null.
        onFailureWithLifecycle(formatThorException(e));
    }

    @Override
    public final void onFinished() {
        if (!shouldCallback()) {
            return;
        }

        onFinishedWithLifecycle();
    }

    /**
     * Empty by default, so a subclass needs to override it only when it has a final step. Like the
     * other hooks, it is not called once the owner is gone.
     */
    public void onFinishedWithLifecycle() {

    }

    /**
     * Tests at most one owner, in the order activity, framework fragment, support fragment, view;
     * the first non-null reference decides. Returns false as soon as the owner has been collected
     * or is shutting down.
     */
    private boolean shouldCallback() {
        if (mActivityWeakRef != null) {
            Activity mActivity = mActivityWeakRef.get();
            if (mActivity == null) {
                return false;
            }

            if (mActivity.isFinishing()) {
                return false;
            }

            // isDestroyed exists only from API 17, hence the version check. Any exception here is
            // logged and the activity is treated as still alive.
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    if (mActivity.isDestroyed()) {
                        return false;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return true;
        } else if (mFragmentWeakRef != null) {
            Fragment mFragment = mFragmentWeakRef.get();
            if (mFragment == null) {
                return false;
            }

            // A fragment with no activity is not attached to one, so its result is dropped.
            Activity mActivity = mFragment.getActivity();
            if (mActivity == null) {
                return false;
            }

            if (mActivity.isFinishing()) {
                return false;
            }

            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    if (mActivity.isDestroyed()) {
                        return false;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (mFragment.isDetached()) {
                return false;
            }

            return true;
        } else if (mSupportFragmentWeakRef != null) {

            androidx.fragment.app.Fragment mFragment = mSupportFragmentWeakRef.get();
            if (mFragment == null) {
                return false;
            }

            Activity mActivity = mFragment.getActivity();
            if (mActivity == null) {
                return false;
            }

            if (mActivity.isFinishing()) {
                return false;
            }

            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    if (mActivity.isDestroyed()) {
                        return false;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (mFragment.isDetached()) {
                return false;
            }

            return true;
        } else if (mViewWeakRef != null) {
            View mView = mViewWeakRef.get();
            if (mView == null) {
                return false;
            }

            // A view that is not in a window has no window token. The ViewCompat attach check
            // below covers the remaining cases.
            IBinder mIBinder = mView.getWindowToken();
            if (mIBinder == null) {
                return false;
            }

            boolean isViewAttachedToWindow = ViewCompat.isAttachedToWindow(mView);
            if (!isViewAttachedToWindow) {
                return false;
            }

            return true;
        } else {
            return true;
        }
    }

    /**
     * Null input becomes a new DEFAULT_ERROR exception, and a non-empty description is kept as it
     * is. ThorException's own constructors always fill the description, so the later branches run
     * only after setDescription has cleared it. In that case network codes get the network text,
     * ACCOUNT_ERROR_NEED_LOGIN gets the login text, and anything else gets the generic text. The
     * input is changed in place and returned.
     */
    protected ThorException formatThorException(ThorException throwable) {
        if (throwable == null) {
            return new ThorException(ThorCode.DEFAULT_ERROR);
        } else if (!TextUtils.isEmpty(throwable.getDescription())) {
            return throwable;
        } else if (throwable.isNetworkError()) {
            throwable.setDescription("网络不太顺畅，请稍后再试");
            return throwable;
        } else if (throwable.getCode() == ThorCode.ACCOUNT_ERROR_NEED_LOGIN.getCode()) {
            throwable.setDescription("用户信息已过期，请重新登录");
            return throwable;
        } else if (TextUtils.isEmpty(throwable.getDescription())) {
            throwable.setDescription("系统开小差，请稍后再试");
        }

        return throwable;
    }

    public abstract void onSuccessWithLifecycle(ThorStatus status, T data);

    public abstract void onFailureWithLifecycle(ThorException throwable);
}
