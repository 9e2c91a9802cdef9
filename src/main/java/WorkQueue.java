/*
 * Keeps a fixed pool of worker threads that take WorkItems in FIFO order from a list guarded by
 * its own monitor. execute appends an item and wakes one worker. Wait polls IsFinished every
 * millisecond until the queue is empty and no worker is busy.
 */
import java.util.LinkedList;

public class WorkQueue 
{
	public final int nThreads;
    private final PoolWorker[] threads;
	private final LinkedList<WorkItem> queue;


    public WorkQueue(int nThreads)
        {
            this.nThreads = nThreads;
            queue = new LinkedList<WorkItem>();
            threads = new PoolWorker[nThreads];

            for (int i=0; i<nThreads; i++) {
                threads[i] = new PoolWorker();
                threads[i].threadId = i;
                threads[i].start();
            }
        }


    public void clear()
    {
    	synchronized(queue)
    	{
    		queue.clear();
    	}
    }
    
    public void Wait()
    {
    	while(!IsFinished()) 
    	try{Thread.sleep(1);}catch(InterruptedException ignored){}
    }
    
    public boolean IsFinished()
    {
    	synchronized(queue)
    	{
    		for(int i = 0; i < threads.length; ++i)
    		{
    			// The working flags are read under the queue lock, which is also where workers
    			// change them.
    			if(threads[i].working) return false;
    		}
    		return queue.isEmpty();
    	}
    }
    
    public void execute(WorkItem r) {
    	
    	
        synchronized(queue) {
            queue.addLast(r);
            // notify wakes a single waiting worker, one per added item.
            queue.notify();

        }
    }

    private class PoolWorker extends Thread {

		int threadId = -1;
		boolean working;
		
        public void run()
        {
        	// Starts true so IsFinished does not report finished before this worker has reached
        	// wait.
        	working = true;
        	while (true) 
        	{
            
                WorkItem r;

                synchronized(queue) {
                    while (queue.isEmpty()) {
                    	working = false;
                        try
                        {
                          queue.wait();
                          
                        }
                        catch (InterruptedException everything_must_pass) {
                        }
                    }
                    // Set before the lock is released, so IsFinished never sees an empty queue
                    // while an item is being taken.
                    working = true;
                    r = queue.removeFirst();
                }

                // Runs outside the lock so other workers can take items at the same time.
                r.run(threadId);
            }
        }
    }

}
