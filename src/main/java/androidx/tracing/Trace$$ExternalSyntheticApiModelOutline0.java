/*
 * Static helpers that each build one Android or java.nio.file object from their arguments, or set
 * one EditorInfo field, and return it. No state is shared and calls may come in any order.
 */
package androidx.tracing;

import android.app.Notification;
import android.media.session.MediaSessionManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;

import dalvik.system.DelegateLastClassLoader;

import java.nio.file.FileSystemException;
import java.nio.file.FileSystemLoopException;
import java.util.Map;

public final class Trace$$ExternalSyntheticApiModelOutline0 {
    public static MediaSessionManager.RemoteUserInfo m(String str, int i, int i2) {
        return new MediaSessionManager.RemoteUserInfo(str, i, i2);
    }

    /**
     * The returned loader searches its own dex path before asking the parent loader.
     */
    public static DelegateLastClassLoader m(String str, ClassLoader classLoader) {
        return new DelegateLastClassLoader(str, classLoader);
    }

    /**
     * Stores the caller's array reference in the field as it stands.
     */
    public static void m(EditorInfo editorInfo, String[] strArr) {
        editorInfo.contentMimeTypes = strArr;
    }

    public static Notification.DecoratedMediaCustomViewStyle m() {
        return new Notification.DecoratedMediaCustomViewStyle();
    }

    public static AccessibilityNodeInfo.TouchDelegateInfo m(Map map) {
        return new AccessibilityNodeInfo.TouchDelegateInfo(map);
    }

    /**
     * The exception is only created and returned, so the caller must throw it.
     */
    public static FileSystemLoopException m_2(String str) {
        return new FileSystemLoopException(str);
    }

    public static FileSystemException m(String str) {
        return new FileSystemException(str);
    }

    /**
     * These three methods have empty bodies, so calling them has no effect.
     */
    public static void m_3() {}

    public static void m$1() {}

    public static void m$2() {}
}
