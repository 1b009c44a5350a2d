/*
 * Checks, under Robolectric, that PrintToFileUtil accepts appended lines and returns the lines
 * around the first one matching a search text, or an empty string when nothing matches.
 */
package com.mitenia.usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrintToFileUtilTest {
    @Test
    public void getFileContentReturnsTheLinesAroundTheFirstMatch() {
        PrintToFileUtil printToFileUtil = new PrintToFileUtil();
        StringBuilder expected = new StringBuilder();
        for (int i = 0; i < 30; i++) {
            assertTrue(printToFileUtil.input2File("line " + i + "\n"));
            if (i <= 13) {
                expected.append("line ").append(i).append("\n");
            }
        }
        // 匹配行前后各最多 10 行
        assertEquals(expected.toString(), printToFileUtil.getFileContent("line 3"));
        assertEquals("", printToFileUtil.getFileContent("absent"));
    }
}
