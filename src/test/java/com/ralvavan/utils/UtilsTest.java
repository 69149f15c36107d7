/*
 * Checks two utilities. DialogUtils.showSimpleQuestionDial, called first from a worker thread and
 * then from the main thread, must show its dialog and pass the chosen button with the caller's tag
 * to the listener. JSONUtils.dictionaryWithJSONString must turn an object string into nested
 * HashMaps, lists and plain values, and return null for a top-level array or broken input.
 */
package com.ralvavan.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Rules of the utils package the jobs rest on: question dialogs and JSON parsing.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void questionDialogAskedOffTheMainThreadHandsTheAnswerAndTagToItsListener() throws Exception {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> answers = new ArrayList<String>();
        final DialogUtils.SimpleQuestionListener listener = new DialogUtils.SimpleQuestionListener() {
            @Override
            public void dialogResponse(boolean yes, Object tag) {
                answers.add(yes + " " + tag);
            }

            @Override
            public void dialogCancelled(Object tag) {
                answers.add("cancelled " + tag);
            }
        };
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                // Called off the main thread, so the dialog has to be posted to the main looper,
                // which is idled after the worker has joined.
                DialogUtils.showSimpleQuestionDial(activity, 0, "Title", "Delete?", "Yes", "No", listener, "issue-1");
            }
        });
        worker.start();
        worker.join();
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The negative button must report false with the tag, giving the first expected answer
        // false issue-1.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Called on the main thread with a null title and an Integer tag, which must come back
        // unchanged as 42.
        DialogUtils.showSimpleQuestionDial(activity, 0, null, "Download?", "Yes", "No", listener, 42);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("false issue-1", "true 42"), answers);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void jsonObjectIsParsedIntoPlainMapsListsAndValues() {
        HashMap<String, Object> map = JSONUtils.dictionaryWithJSONString(
                "{\"result\":{\"status\":\"0\"},\"data\":[12,1.5,true,null],\"articleId\":12}");

        assertEquals("0", ((HashMap<String, Object>) map.get("result")).get("status"));
        // Whole numbers come back as BigInteger and decimals as Double, and JSON null stays a null
        // entry in the list.
        assertEquals(Arrays.asList(BigInteger.valueOf(12), 1.5, true, null), map.get("data"));
        // Only the string form is checked, so the number type of a top-level value is left open.
        assertEquals("12", map.get("articleId").toString());
        // A top-level array is not an object and yields null, the same as malformed text.
        assertNull(JSONUtils.dictionaryWithJSONString("[1]"));
        assertNull(JSONUtils.dictionaryWithJSONString("{not json"));
    }
}
