/*
 * Checks that the RemoteUserInfo returned for a package, pid and uid reports those three values,
 * and that the EditorInfo ends up holding the given MIME type array.
 */
package androidx.tracing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.media.session.MediaSessionManager;
import android.view.inputmethod.EditorInfo;

import kr.co.pelnenia.qtan.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class ApiModelOutlineTest {

    @Test
    public void helpersBuildWhatTheyName() {
        MediaSessionManager.RemoteUserInfo user = Trace$$ExternalSyntheticApiModelOutline0.m("kr.co.pelnenia.qtan", 12, 10034);
        assertEquals("kr.co.pelnenia.qtan", user.getPackageName());
        assertEquals(12, user.getPid());
        assertEquals(10034, user.getUid());

        EditorInfo editor = new EditorInfo();
        String[] types = {"image/png"};
        Trace$$ExternalSyntheticApiModelOutline0.m(editor, types);
        // assertSame requires the identical array instance, not an equal copy.
        assertSame(types, editor.contentMimeTypes);
    }
}
