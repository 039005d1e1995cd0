/*
 * Tests the base readers. StartThread.openBase finds bases packed in assets as a file or a folder
 * and gives null for an absent id. sldPRCFile, sldPRCBundle and sldPRCJar throw
 * sldExceptionResource with fixed codes. Lookup by type and index must find a record placed after
 * records of other types.
 */
package com.evrivo.english_english.classic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.evrivo.engine.sldExceptionResource;
import com.evrivo.engine.sldPRC;
import com.evrivo.engine.sldResource;
import com.evrivo.engine.sldTranslatorListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class ReadersTest {
    /**
     * An empty listener array is enough, since only openBase is called.
     */
    private final StartThread thread = new StartThread(RuntimeEnvironment.getApplication(), new sldTranslatorListener[0]);

    @Test
    public void startThreadOpensBasesPackedInAssets() {
        // 9001.prc and the folder 9002/ in src/test/assets hold the morphology base
        assertEquals("English", thread.openBase("9001").getText(0, 0));
        assertEquals("Sample Morphology", thread.openBase("9002").getText(0, 9));
        assertNull(thread.openBase("9003"));
    }

    private static void expectCode(int code, sldPRC prc, String type, int index) {
        try {
            prc.getResource(new sldResource(), type, index);
            fail();
        } catch (sldExceptionResource e) {
            assertEquals(code, e.getCode());
        }
    }

    @Test
    public void readersReportTheirCodes() throws Exception {
        // Each reader is new and never opened, and each must fail on HEAD 0 with code 515.
        for (sldPRC prc : new sldPRC[]{new sldPRCFile(), new sldPRCBundle(), new sldPRCJar()}) {
            expectCode(515, prc, "HEAD", 0);
        }
        sldPRC file = new sldPRCFile();
        // Once opened, the file and bundle readers both give code 516 for INFO index 1.
        file.open("stubs", "1003");
        expectCode(516, file, "INFO", 1);
        sldPRC bundle = new sldPRCBundle();
        bundle.open("", "9001");
        expectCode(516, bundle, "INFO", 1);
    }

    @Test
    public void aTypeThatReappearsLaterInTheRecordTableIsFound() throws Exception {
        // 1001.prc holds HEAD, INFO, then WORD 0, TRAN 0, WORD 1, TRAN 1, ... and PICT
        sldPRCFile file = new sldPRCFile();
        file.open("stubs", "1001");
        sldResource res = new sldResource();
        // WORD 29 lies after many TRAN records, so the search must go on past the interleaved
        // types rather than stop at the first different one.
        file.getResource(res, "WORD", 29);
        assertEquals("word", new String(res.data, 0, res.size, StandardCharsets.UTF_8));
    }
}
