package kr.co.pelnenia.qtan.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * Android Keyboard Bug 5497 Workaround
 *
 * 키보드 접근시 웹뷰 화면이 잘리는 현상을 방지하기 위해 사용
 *
 * 화면의 layout 영역을 키보드 높이만큼 강제 조절해서 수정함.
 *
 */
public class AndroidBug5497Workaround {

    // To use this class, simply invoke assistActivity() on an Activity that already has its content view set.

    public static void assistActivity (Activity activity) {
        // No reference is kept; the layout listener registered in the constructor holds the
        // instance.
        new AndroidBug5497Workaround(activity);
    }

    private View mChildOfContent;
    private int usableHeightPrevious;
    private FrameLayout.LayoutParams frameLayoutParams;

    private AndroidBug5497Workaround(Activity activity) {

        // Must run after setContentView, otherwise content has no child at index 0.
        FrameLayout content = activity.findViewById(android.R.id.content);  // 내부 컨텐츠 레이아웃영역
        mChildOfContent = content.getChildAt(0);
        mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                possiblyResizeChildOfContent();
            }
        });
        frameLayoutParams = (FrameLayout.LayoutParams) mChildOfContent.getLayoutParams();
    }

    private void possiblyResizeChildOfContent() {
        int usableHeightNow = computeUsableHeight();
        // The listener fires on every layout pass, including the one caused by requestLayout
        // below; comparing with the previous height stops that from looping.
        if (usableHeightNow != usableHeightPrevious) {
            int usableHeightSansKeyboard = mChildOfContent.getRootView().getHeight();
            int heightDifference = usableHeightSansKeyboard - usableHeightNow;
            // A quarter of the root height is the keyboard threshold. For example, with root 2000
            // and visible 1200, the difference 800 > 500, so the height becomes 1200. With visible
            // 1900, the difference 100 only reflects system bars, so the full 2000 is restored.
            if (heightDifference > (usableHeightSansKeyboard/4)) {          // 키보드 표시 될때 높이만큼 조절
                frameLayoutParams.height = usableHeightSansKeyboard - heightDifference;
            } else {                                                        // 키보드 사라질때 원상복귀
                frameLayoutParams.height = usableHeightSansKeyboard;
            }
            mChildOfContent.requestLayout();
            usableHeightPrevious = usableHeightNow;
        }
    }

    private int computeUsableHeight() {
        Rect r = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(r);
        // The visible frame excludes the soft keyboard and system bars.
        return (r.bottom - r.top);                  // 화면상에 차지하는 높이
    }

}
