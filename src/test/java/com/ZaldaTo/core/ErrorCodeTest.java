/*
 * Checks that the ErrorCode message lookups fall back to fixed default texts when no matching
 * string resource exists. The same text must come back whether a Context or null is passed.
 */
package com.ZaldaTo.core;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ErrorCodeTest {

    @Test
    public void messagesFallBackToTheDefaultTextWithoutAStringResource() {
        Context context = RuntimeEnvironment.getApplication();
        // getIdentifier returns 0 when no such resource exists. This proves that the lookups below
        // must take the fallback path.
        assertEquals(0, context.getResources().getIdentifier("error_share_2", "string", context.getPackageName()));
        for (Context c : new Context[] { context, null }) {
            assertEquals("分享失败", ErrorCode.getShareErrorMsg(c, ErrorCode.SHARE_FILE_NOT_EXISTS));
            assertEquals("录制失败", ErrorCode.getRecordErrorMsg(c, ErrorCode.RECORDING_FAILED));
            assertEquals("初始化失败", ErrorCode.getCoreErrorMsg(c, ErrorCode.SDK_LOAD_FAILED));
            assertEquals("鉴权失败", ErrorCode.getAuthErrorMsg(c, ErrorCode.AUTHORIZE_FAILED));
            // Code 3 is not a known code for either table, so both give the generic text.
            assertEquals("未知错误", ErrorCode.getCodeMsg(c, 3));
            assertEquals("未知错误", ErrorCode.getRecorderCodeMsg(c, 3));
        }
    }
}
