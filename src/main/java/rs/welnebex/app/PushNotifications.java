/*
 * Registers the device for Firebase push messages with the cloud backend and turns accepted
 * messages into notifications. kick decides from the stored account whether messaging should run
 * and fetches a token. changedToken saves the token and hands it to register on Cloud.worker.
 * register posts it to the server and records what was sent in the push preferences. receive
 * filters incoming data through PushPlan, skips events it has already delivered, and builds a
 * notification that opens MainActivity. Account reads and the registration record are guarded by
 * Cloud.LOCK, so a sign-out or account switch during a network call is noticed afterwards.
 */
package rs.welnebex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.service.notification.StatusBarNotification;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

final class PushNotifications {
  static final String CHANNEL = "welnebex_nalog";

  static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences("welnebex_push_v1",Context.MODE_PRIVATE);
  }

  /**
   * The random id is created once and saved with commit under Cloud.LOCK, so concurrent callers
   * get the same installation id; the server uses it as the device_id.
   */
  static String installation(Context context) {
    synchronized(Cloud.LOCK){
      String value=prefs(context).getString("installation","");
      if(value.isEmpty()){
        value=UUID.randomUUID().toString();
        prefs(context).edit().putString("installation",value).commit();
      }
      return value;
    }
  }

  static void channel(Context context) {
    NotificationChannel channel=new NotificationChannel(
        CHANNEL,"Nalog i veterinarski termini",NotificationManager.IMPORTANCE_DEFAULT);
    channel.setDescription("Potvrde pristupa, uplate i zahtevi za WelneBex nalog");
    context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
  }

  static boolean allowed(Context context) {
    // Creating the channel first means getNotificationChannel below finds it.
    channel(context);
    NotificationManager manager=context.getSystemService(NotificationManager.class);
    // Push counts as allowed only if app notifications are on and the user has not set this
    // channel to no importance.
    return manager.areNotificationsEnabled()
        &&manager.getNotificationChannel(CHANNEL).getImportance()!=NotificationManager.IMPORTANCE_NONE;
  }

  static void kick(Context context) {
    Context app=context.getApplicationContext();
    try{
      Store store=new Store(app);
      boolean account;
      // A push account needs a non-empty account and a profile with a cloudUserId; the same test
      // appears in register.
      try {
        account=!store.account().isEmpty()&&store.profile()!=null&&!store.profile()
            .optString("cloudUserId").isEmpty();
      } finally {
        store.close();
      }
      // Auto-init follows the account state, so messaging stays off while nobody is signed in to
      // the cloud.
      FirebaseMessaging.getInstance().setAutoInitEnabled(account);
      if(account){
        FirebaseMessaging.getInstance().getToken()
            .addOnSuccessListener(token->changedToken(app,token))
            .addOnFailureListener(error->prefs(app).edit()
                .putString("error","Povezivanje push obaveštenja čeka internet.").apply());
      }
    } catch(Exception error){
      // Any failure is kept as a user-facing error string that status reports.
      prefs(app).edit().putString("error","Push povezivanje još nije završeno.").apply();
    }
  }

  static void changedToken(Context context,String token) {
    Context app=context.getApplicationContext();
    if(token==null||token.isEmpty()) return;
    prefs(app).edit().putString("token",token).apply();
    // Registration makes network calls, so it runs on Cloud.worker rather than the caller's
    // thread.
    Cloud.worker.execute(()->register(app,token));
  }

  static void register(Context context,String token) {
    Store store=new Store(context);
    try{
      String account;
      synchronized(Cloud.LOCK){
        account=store.account();
        // Returning inside the synchronized block still reaches the finally below, so the store is
        // closed.
        if(account.isEmpty()||store.profile()==null||store.profile()
            .optString("cloudUserId").isEmpty()) return;
      }
      boolean enabled=allowed(context);
      SharedPreferences prefs=prefs(context);
      // Skips the call when version 2 of the record already holds this account, token and enabled
      // state and is under 86400000 ms (24 hours) old. A change in any of these, or an older
      // record, sends the registration again.
      if(prefs.getInt("registerVersion",0)==2&&account.equals(prefs.getString("account",""))
          &&token.equals(prefs.getString("registeredToken",""))&&enabled==prefs.getBoolean("enabled",false)
          &&System.currentTimeMillis()-prefs.getLong("registeredAt",0)<86400000L) return;
      Cloud cloud=new Cloud(context,store);
      Cloud.http("/rest/v1/rpc/gazda_push_register_v2","POST",new JSONObject()
          .put("device_id",installation(context)).put("fcm_token",token)
          .put("enabled",enabled),cloud.token(account));
      // The account is read again after the network call; if it changed meanwhile, the record is
      // not written and kick re-checks for the new account.
      synchronized(Cloud.LOCK){
        if(account.equals(store.account())){
          prefs.edit().putString("account",account).putString("registeredToken",token)
              .putInt("registerVersion",2).putBoolean("enabled",enabled)
              .putLong("registeredAt",System.currentTimeMillis()).putString("error","").commit();
        } else kick(context);
      }
    }catch(Exception error){
      prefs(context).edit().putString("error","Push povezivanje nije potvrđeno. Pokušaj ponovo kada imaš internet.").apply();
    }finally{store.close();}
  }

  static void clear(Context context) {
    try{FirebaseMessaging.getInstance().setAutoInitEnabled(false);}catch(Exception ignored){}
    // The token, installation id, registerVersion and enabled flag stay, but removing account
    // makes the next register call the server.
    prefs(context).edit().remove("account").remove("registeredToken")
        .remove("registeredAt").remove("error").commit();
    AdminNoticePush.clear(context);
    NotificationManager manager=context.getSystemService(NotificationManager.class);
    // Only notifications posted on this class's channel are cancelled.
    for(StatusBarNotification notification:manager.getActiveNotifications()){
      if(CHANNEL.equals(notification.getNotification().getChannelId())){
        manager.cancel(notification.getTag(),notification.getId());
      }
    }
  }

  static void detach(Context context,String accessToken) {
    if(accessToken==null||accessToken.isEmpty()) return;
    // Unregistering is best effort: network or server errors are ignored, and nothing is sent
    // without an access token.
    try{Cloud.http("/rest/v1/rpc/gazda_push_unregister","POST",
        new JSONObject().put("device_id",installation(context)),accessToken);}catch(Exception ignored){}
  }

  static JSONObject status(Context context,Store store) throws Exception {
    SharedPreferences prefs=prefs(context);
    return new JSONObject().put("allowed",allowed(context))
        .put("registered",store.account().equals(prefs.getString("account",""))&&!store.account().isEmpty())
        .put("registeredAt",prefs.getLong("registeredAt",0)).put("error",prefs.getString("error",""));
  }

  static void receive(Context context,Map<String,String> data) {
    // Admin notices go to AdminNoticePush and skip the checks below.
    if("admin_notice".equals(data.get("kind"))) {
      AdminNoticePush.receive(context, data);
      return;
    }
    Store store=new Store(context);
    try{
      // The whole check-and-post sequence holds Cloud.LOCK, including the vet request, so two
      // deliveries of the same event cannot both pass the sent check.
      synchronized(Cloud.LOCK){
        String current=store.account();
        if(!PushPlan.accepts(current,data)||!allowed(context)) return;
        String id=data.get("event_id"),sentKey="push:"+id,kind=data.get("kind");
        if(store.sent(sentKey,"delivered")) return;
        // Update notices are dropped when the advertised version_code is not above the installed
        // versionCode.
        if("app_update".equals(kind)&&Integer.parseInt(data.get("version_code"))
            <=context.getPackageManager().getPackageInfo(
            context.getPackageName(),0).versionCode) return;
        boolean vet="vet_appointment".equals(kind);
        boolean appUpdate="app_update".equals(kind);
        String text=appUpdate?data.get("summary"):PushPlan.body(kind);
        if(vet){
          Cloud cloud=new Cloud(context,store);
          Object response=Cloud.http("/rest/v1/rpc/gazda_vet_notice","POST",
              new JSONObject().put("event_id",id),cloud.token(current));
          // The vet text comes from the server rather than the message; it is dropped if the reply
          // is not an object, the summary is empty or the account changed during the call.
          if(!(response instanceof JSONObject)||!current.equals(store.account())) return;
          text=((JSONObject)response).optString("summary");
          if(text.isEmpty()) return;
        }
        String title=appUpdate?PushPlan.title(kind)+" "+data.get("version_name"):PushPlan.title(kind);
        boolean registration="registration_received".equals(kind);
        // Registration notices are shown only to users whose access status has isAdmin.
        if(registration&&!new AccessStore(context,store).status().optBoolean("isAdmin")) return;
        Intent open=new Intent(context,MainActivity.class)
            .setData(Uri.parse("welnebex://account/"+id)).putExtra("pushUser",current)
            .putExtra("recordId",vet||appUpdate?id:registration?data.get("target_user_id"):current)
            .putExtra("kind",vet?"push_vet":appUpdate?"push_update":registration?"push_request":"push_account")
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The request code is derived from sentKey, so FLAG_UPDATE_CURRENT affects only this
        // event's intent.
        PendingIntent pending=PendingIntent.getActivity(context,Reminders.id(sentKey),open,
            PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification=new Notification.Builder(context,CHANNEL)
            .setSmallIcon(R.drawable.ic_notify).setColor(0xFF18654C)
            .setContentTitle(title).setContentText(text)
            .setStyle(new Notification.BigTextStyle().bigText(text))
            .setContentIntent(pending).setAutoCancel(true)
            .setVisibility(Notification.VISIBILITY_PRIVATE).build();
        // Vet notices use a tag built from the appointment id, so a later message for the same
        // appointment replaces the earlier notification instead of adding one.
        context.getSystemService(NotificationManager.class).notify(vet?"vet:"+data.get("appointment_id"):sentKey,
            Reminders.id(vet?"vet:"+data.get("appointment_id"):sentKey),notification);
        // The event is marked delivered only after notify, so an exception before this point
        // leaves it open for a redelivery.
        store.markSent(sentKey,"delivered");
      }
    }catch(Exception ignored){}finally{store.close();}
  }
}
