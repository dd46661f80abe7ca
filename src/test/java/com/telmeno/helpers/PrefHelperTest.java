package com.telmeno.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrefHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void nullValueRemovesTheKey() {
        PrefHelper.put(context, "[logger]wake_up_notifier", "a.B");
        assertEquals("a.B", PrefHelper.get(context, "[logger]wake_up_notifier", null));

        PrefHelper.put(context, "[logger]wake_up_notifier", null);
        assertNull(PrefHelper.get(context, "[logger]wake_up_notifier", null));
    }

    @Test
    public void scopedFlagIsKeptApartPerScope() {
        PrefHelper.put(context, "auto_pdbs_synchro", true);

        assertTrue(PrefHelper.get(context, "auto_pdbs_synchro", false));
        assertFalse(PrefHelper.get(context, "auto_pdbs_synchro", "app-key", false));
    }
}
