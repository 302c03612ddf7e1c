package com.dorrovio.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsFunctionsTest {
    private static final String KEY = "YOUR_CONNEXION_KEY";

    @Test
    public void decryptGivesBackWhatEncryptMade() {
        String plain = "tarea=login&user=ana&password=se%C3%B1a";
        String first = UtilsFunctions.encrypt(plain, KEY);
        String second = UtilsFunctions.encrypt(plain, KEY);

        assertNotEquals(first, second);
        assertEquals(plain, UtilsFunctions.decrypt(first, KEY));
        assertEquals(plain, UtilsFunctions.decrypt(second, KEY));
    }

    @Test
    public void failuresAnswerError() {
        assertEquals("error", UtilsFunctions.decrypt("<html>not a cipher text</html>", KEY));
        assertEquals("error", UtilsFunctions.decrypt("", KEY));
        assertEquals("error", UtilsFunctions.encrypt(null, KEY));
        assertEquals("error", UtilsFunctions.encrypt("tarea=login", null));
    }
}
