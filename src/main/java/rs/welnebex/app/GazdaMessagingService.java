/*
 * Hands Firebase Cloud Messaging callbacks to PushNotifications. Each new registration token goes
 * to changedToken, and each received message's data map goes to receive.
 */
package rs.welnebex.app;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public final class GazdaMessagingService extends FirebaseMessagingService {
  @Override public void onNewToken(String token) { PushNotifications.changedToken(this, token); }

  @Override public void onMessageReceived(RemoteMessage message) {
    PushNotifications.receive(this, message.getData());
  }
}
