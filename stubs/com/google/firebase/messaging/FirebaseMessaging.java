// Stand-in for Firebase's FirebaseMessaging: no Firebase here; keeps the set of subscribed topics.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {

	private static final FirebaseMessaging instance = new FirebaseMessaging();
	private final Set<String> topics = new LinkedHashSet<String>();

	public static FirebaseMessaging getInstance() {
		return instance;
	}

	/**
	 * Only records the topic and returns a finished task, while Firebase subscribes through its
	 * servers.
	 */
	public synchronized Task<Void> subscribeToTopic(String topic) {
		topics.add(topic);
		return Tasks.forResult(null);
	}

	public synchronized Task<Void> unsubscribeFromTopic(String topic) {
		topics.remove(topic);
		return Tasks.forResult(null);
	}

	public synchronized Set<String> getTopics() {
		return new LinkedHashSet<String>(topics);
	}
}
