/*
 * Feeds messages straight into the app's Firebase messaging service and checks what each produces.
 * A message with a body and no data posts one notification with that text, a new token is logged
 * under the MyFirebaseMsgService tag, and a message whose data holds a deal key enqueues work for
 * MyWorker. The WorkManager check needs WorkManager set up first, which is why the test starts its
 * provider before creating the service.
 */
package com.gardenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import androidx.work.WorkManager;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	@Test
	public void pushMessages() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Android starts the manifest's InitializationProvider (WorkManager's set-up) with the process; Robolectric on first use.
		context.getContentResolver().acquireContentProviderClient("com.gardenia.androidx-startup").close();
		MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();

		// This message has null data and only a body.
		service.onMessageReceived(new RemoteMessage("sender", null, "Nueva oferta de pupusas"));
		List<Notification> posted = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(1, posted.size());
		assertEquals("Nueva oferta de pupusas", shadowOf(posted.get(0)).getContentText());

		service.onNewToken("token-123");
		assertTrue(ShadowLog.getLogsForTag("MyFirebaseMsgService").stream().anyMatch(l -> l.msg.contains("token-123")));

		service.onMessageReceived(new RemoteMessage("sender", Collections.singletonMap("deal", "1"), null));
		// WorkManager tags each request with its worker's class name, so a non-empty result means
		// the data message enqueued MyWorker work.
		assertFalse(WorkManager.getInstance(context).getWorkInfosByTag(MyWorker.class.getName()).get().isEmpty());
	}
}
