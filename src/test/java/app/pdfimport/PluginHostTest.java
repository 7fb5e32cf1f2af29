package app.pdfimport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import app.pdfimport.HostExample.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PluginHostTest {
    @Test
    public void engineAttachSetsTheChannelHandlerAndDetachClearsIt() {
        Host host = new Host();
        assertSame(host.plugin, host.messenger.handlers.get(host.channel));
        assertTrue(host.send("noSuchMethod", null).notImplemented);
        host.plugin.f(host.engine);
        assertTrue(host.messenger.handlers.isEmpty());
        assertTrue(host.plugin.executor.isShutdown());
    }

    @Test
    public void listenersAreRegisteredOnceAndDetachKeepsOrDropsTheQueue() {
        Host host = new Host();
        host.attach(new Intent());
        ContentImporter queue = host.plugin.importQueue;
        host.plugin.e(host.binding);
        assertEquals(1, host.binding.e.size());
        assertEquals(1, host.binding.resultListeners.size());

        host.plugin.g();
        k.t0_2 next = new k.t0_2(host.binding.a_3);
        host.plugin.e(next);
        assertSame(queue, host.plugin.importQueue);
        assertEquals(1, next.e.size());
        assertEquals(1, next.resultListeners.size());

        host.plugin.b();
        assertNull(host.plugin.importQueue);
        assertTrue(queue.executor.isShutdown());
        assertNull(host.plugin.activity);
        host.attach(new Intent());
        assertNotSame(queue, host.plugin.importQueue);
        assertEquals(1, host.binding.e.size());
    }
}
