/**
 * A unit of work that a WorkQueue worker runs, receiving that worker's index.
 */
public interface WorkItem
{
	void run(int threadId);
}
