/*
 * Runs background sync for each scheduled job on Cloud's shared worker, keeping one Run per job
 * id. A restarted or stopped job marks its older Run stopped and cancels that Run's network calls.
 * The worker drains admin notices, syncs, and decides whether to ask for a reschedule.
 */
package rs.welnebex.app;

import android.app.job.JobParameters;
import android.app.job.JobService;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class SyncJobService extends JobService{
 final ConcurrentHashMap<Integer,Run>jobs=new ConcurrentHashMap<>();
 @Override public boolean onStartJob(JobParameters params){
  Run run=new Run();
  // put replaces any Run still registered under the same job id.
  Run previous=jobs.put(params.getJobId(),run);
  if(previous!=null){previous.stopped.set(true);Cloud.cancelNetwork(previous.stopped);}
  Cloud.worker.execute(()->{
   if(run.stopped.get())return;Store store=new Store(getApplicationContext());Cloud cloud=new Cloud(getApplicationContext(),store);
   // Whether the job should be rescheduled when it finishes
   boolean reschedule=false;Cloud.cancelCheck.set(run.stopped);
   try{
    reschedule=AdminNoticePush.drain(getApplicationContext(),store);
    cloud.sync();
    synchronized(Cloud.LOCK){
     if(!store.account().isEmpty()){
      JSONObject access=new AccessStore(getApplicationContext(),store).status();
      JSONObject status=cloud.status();
      // Asks for another run when an active, non-admin account still has pending changes and no
      // conflict.
      reschedule|=access.optBoolean("active")&&!access.optBoolean("isAdmin")&&!status.optBoolean("conflict")&&status.optBoolean("pending");
     }
    }
   }catch(Exception error){reschedule=true;cloud.recordError(error);}
   finally{Cloud.cancelCheck.remove();Thread.interrupted();store.close();if(jobs.remove(params.getJobId(),run)&&!run.stopped.get())jobFinished(params,reschedule);}
  });
  // Returning true tells the system the work continues on the worker thread.
  return true;
 }
 @Override public boolean onStopJob(JobParameters params){
  Run run=jobs.remove(params.getJobId());
  if(run!=null){run.stopped.set(true);Cloud.cancelNetwork(run.stopped);}
  return true;
 }
 @Override public void onDestroy(){
  for(Run run:jobs.values()){run.stopped.set(true);Cloud.cancelNetwork(run.stopped);}
  jobs.clear();
  super.onDestroy();
 }
 static final class Run{final AtomicBoolean stopped=new AtomicBoolean();}
}
