/*
 * Checks Message.limitMessageTextLength on three inputs. A text one character longer than
 * MAX_TEXT_LENGTH comes back at exactly that length, a short text comes back unchanged, and null
 * stays null.
 */
package eu.ralvara.common.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class MessageTest {

    @Test
    public void textIsCutToTheMaximumLength() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i <= Message.MAX_TEXT_LENGTH; i++) sb.append('x');
        assertEquals(Message.MAX_TEXT_LENGTH, Message.limitMessageTextLength(sb.toString()).length());
        assertEquals("short", Message.limitMessageTextLength("short"));
        assertNull(Message.limitMessageTextLength(null));
    }
}
