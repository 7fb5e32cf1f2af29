/*
 * Checks the plug-in's lifecycle against the Flutter bindings. Engine attach and detach set and
 * clear its channel handler and stop its executor. Activity attach, config-change reattach and
 * full detach decide whether the import queue survives and how many listeners each binding holds.
 */
package app.pdfimport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import app.pdfimport.HostExample.Host;

import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PluginHostTest {
    @Test
    public void engineAttachSetsTheChannelHandlerAndDetachClearsIt() {
        Host host = new Host();
        assertSame(host.plugin, host.messenger.handlers.get(host.channel));
        // Answered at once without await: an unknown method replies not implemented.
        assertTrue(host.send("noSuchMethod", null).notImplemented);
        host.plugin.onDetachedFromEngine(host.engine);
        assertTrue(host.messenger.handlers.isEmpty());
        assertTrue(host.plugin.executor.isShutdown());
    }

    @Test
    public void listenersAreRegisteredOnceAndDetachKeepsOrDropsTheQueue() {
        Host host = new Host();
        host.attach(new Intent());
        ContentImporter queue = host.plugin.importQueue;
        // resultListeners is a List, so a size of one shows the plug-in itself skips a second
        // registration for the same binding; the HashSet of new-intent listeners would drop a
        // duplicate anyway.
        host.plugin.onReattachedToActivityForConfigChanges(host.binding);
        assertEquals(1, host.binding.newIntentListeners.size());
        assertEquals(1, host.binding.resultListeners.size());

        host.plugin.onDetachedFromActivityForConfigChanges();
        ActivityPluginBinding next = new ActivityPluginBinding(host.binding.getActivity());
        host.plugin.onReattachedToActivityForConfigChanges(next);
        // A config-change detach keeps the same queue, and the new binding gets its own single set
        // of listeners.
        assertSame(queue, host.plugin.importQueue);
        assertEquals(1, next.newIntentListeners.size());
        assertEquals(1, next.resultListeners.size());

        host.plugin.onDetachedFromActivity();
        assertNull(host.plugin.importQueue);
        assertTrue(queue.executor.isShutdown());
        assertNull(host.plugin.activity);
        host.attach(new Intent());
        assertNotSame(queue, host.plugin.importQueue);
        assertEquals(1, host.binding.newIntentListeners.size());
    }
}
