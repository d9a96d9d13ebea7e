/*
 * Keeps sync jobs scheduled while an account exists and cancels them when none does. The periodic
 * job runs every 15 minutes. The one-off job starts after at least one second and backs off
 * exponentially from 30 seconds. The pending-job checks keep an already scheduled job from being
 * replaced.
 */
package rs.welnebex.app;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

final class SyncJobs{
 static final int PERIODIC=142100,PENDING=142101;
 static void ensure(Context context,boolean immediate){
  Context app=context.getApplicationContext();Store store=new Store(app);
  try{
   if(store.account().isEmpty()){cancel(app);return;}
   JobScheduler scheduler=app.getSystemService(JobScheduler.class);
   if(scheduler==null)return;
   ComponentName component=new ComponentName(app,SyncJobService.class);
   if(scheduler.getPendingJob(PERIODIC)==null)scheduler.schedule(new JobInfo.Builder(PERIODIC,component).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPersisted(true).setPeriodic(15*60*1000L).build());
   if(immediate&&scheduler.getPendingJob(PENDING)==null)scheduler.schedule(new JobInfo.Builder(PENDING,component).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPersisted(true).setMinimumLatency(1000).setBackoffCriteria(30_000,JobInfo.BACKOFF_POLICY_EXPONENTIAL).build());
  }catch(Exception ignored){}finally{store.close();}
 }
 static void cancel(Context context){
  JobScheduler scheduler=context.getSystemService(JobScheduler.class);
  if(scheduler!=null){scheduler.cancel(PERIODIC);scheduler.cancel(PENDING);}
 }
}
