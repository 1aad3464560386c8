/*
 * Runs queued commands on a pool of worker threads, in an order set by a comparator that can be
 * swapped. add puts a command into a priority queue under one lock and wakes a worker. The worker
 * takes the head, keeps it in an in-progress list while it runs, then drops it, so a command
 * counts as present from add until its run ends. The two rearrange methods swap in a FromPage
 * comparator that brings one issue's commands forward, then pass it to an optional observer, such
 * as another manager, whose update applies it too. Commands run only after start; stop interrupts
 * the workers.
 */
package net.elnolor.replica.services;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.PriorityQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import net.elnolor.replica.model.IssueKey;
import net.elnolor.replica.services.commands.AbstractCommand;
import net.elnolor.utils.S;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandManager<T extends AbstractCommand> implements Observer {
	/**
	 * Order value telling add to give the command the next value from the counter.
	 */
	public final static int USE_SEQUENCE = -1;
	private final static boolean debug = false; 
	public final static DefaultOrder<AbstractCommand> DEFAULT_ORDER = new DefaultOrder<AbstractCommand>();
	private final static int DEFAULT_CAPACITY = 60;
	
	/**
	 * Source of sequence numbers and of FromPage's maxOrder; several managers built with the same
	 * AtomicLong draw from one sequence.
	 */
	private AtomicLong counter;
	/**
	 * Commands waiting to run, sorted by the current comparator; setOrder replaces this object, so
	 * it is read and changed only while lock is held.
	 */
	private PriorityQueue<T> assignedList;
	/**
	 * Commands a worker has taken whose run has not finished yet.
	 */
	private LinkedList<T> inProgressList;
	private List<Thread> threads;
	private Observer observer;
	private Logger logger;
	
	/**
	 * Guards both lists; notEmpty wakes workers blocked in getNext after add or a rearrangement.
	 */
	private final ReentrantLock lock;
    private final Condition notEmpty;
	
	public CommandManager(IssueManagerService service, AtomicLong counter) {
		this(counter, null);
	}
	
	public CommandManager(AtomicLong counter, Observer observer) {
		assignedList = new PriorityQueue<T>(DEFAULT_CAPACITY, DEFAULT_ORDER);
		inProgressList = new LinkedList<T>();
		threads = new ArrayList<Thread>();
		logger = LoggerFactory.getLogger(S.log.issueManagerService);
		lock = new ReentrantLock();
        notEmpty = lock.newCondition();
		
		this.counter = counter;
		this.observer = observer;
	}

	/**
	 * A command already queued or running (by equals) is ignored. An order of USE_SEQUENCE becomes
	 * the next counter value, so with the counter at 5 the command gets 6 and sorts after earlier
	 * sequenced commands under DefaultOrder.
	 */
	public void add(T abstractCommand) {
		lock.lock();
		try {
			if (inStack(abstractCommand)) {
				return;
			}
			if (abstractCommand.order == USE_SEQUENCE) {
				abstractCommand.order = counter.incrementAndGet();
			}

			assignedList.add(abstractCommand);
			
			abstractCommand.onAddCommandToStack();
			
			notEmpty.signal();
		} finally {
			lock.unlock();
		}
	}
	
	/**
	 * Takes no lock itself; add calls it while holding the lock.
	 */
	public boolean inStack(T command) {
		return assignedList.contains(command) || inProgressList.contains(command);
	}
	
	private void resolve(T command) {
		lock.lock();
		try {
			inProgressList.remove(command);
			command.onRemoveCommandFromStack();
		} finally {
			lock.unlock();
		}
	}
	
	/**
	 * Blocks until the queue yields a command; lockInterruptibly and await both throw
	 * InterruptedException, which is how stop ends a worker waiting here.
	 */
	private T getNext() throws InterruptedException {
		lock.lockInterruptibly();
		try {
			T command;
			
			while ((command = assignedList.poll()) == null) {
				notEmpty.await();
			}
			
			// The command is recorded before the lock is released, so inStack always sees it and
			// add cannot queue a second copy while it runs.
			inProgressList.add(command);
			
			return command;
		} finally {
			lock.unlock();
		}
	}
	
	public void start(int numberOfThreads) {
		for (int i = 0; i < numberOfThreads; i++) {
			Thread thread = new Thread() {
				@Override
				public void run() {
					// Gives each worker a Looper, so code run by commands can create Handlers on
					// that thread; loop is never called.
					Looper.prepare();
					try {
						while (true) {
							T abstractCommand = getNext();
							try {
								abstractCommand.run();
							} finally {
								// The command leaves inProgressList and gets its removal hook even
								// when run throws.
								resolve(abstractCommand);
							}
						}
					} catch(InterruptedException e){
						// interruption ends the worker thread
					}
				}
			};
			
			thread.start();
			threads.add(thread);
		}
	}
	
	/**
	 * True only when nothing is queued and nothing is running.
	 */
	public boolean isIdle() {
		lock.lock();
		try {
			if (inProgressList.isEmpty() && assignedList.isEmpty()) {
				return true;
			} else {
				return false;
			}
		} finally {
			lock.unlock();
		}
	}
	
	public void stop() {
		for (Thread thread : threads) {
			thread.interrupt();
		}
	}
	
	/**
	 * Returns true if the checker matches a running or queued command. A running match changes
	 * nothing; otherwise the queue is re-sorted to start from the matched command's issue and
	 * order.
	 */
	public boolean rearrange(Checker<T> checker, IssueKey issueKey) {
		lock.lock();
		try {
			long oldOrder = -1;
			boolean detected = false;
			for (T command : inProgressList) {
				if (checker.check(command)) {
					detected = true;
					break;
				}
			}
			
			if (detected) {
				return detected;
			}
			
			// PriorityQueue iteration is not in priority order, so the match used is the first one
			// met while iterating, not necessarily the one that would run next.
			for (T command : assignedList) {
				if (checker.check(command)) {
					detected = true;
					oldOrder = command.order;
					break;
				}
			}
			
			if (!detected) {
				return detected;
			}
			
			// A fresh counter value is larger than every order taken from the counter so far,
			// which FromPage relies on to push earlier orders behind later ones.
			FromPage<T> newComparator = new FromPage<T>(issueKey, oldOrder, counter.incrementAndGet());
			setOrder(newComparator);
			
			if (observer != null) {
				observer.update(null, newComparator);
			}
			
			notEmpty.signal();
			
			return detected;
		} finally {
			lock.unlock();
		}
	}
	
	/**
	 * Looks only at queued commands and starts the new order from the smallest matching order:
	 * matches with orders 12, 7 and 9 give a start of 7.
	 */
	public boolean findFirstAndRearrange(Checker<T> checker, IssueKey issueKey) {
		lock.lock();
		try {
			LinkedList<Long> orders = new LinkedList<Long>();
			for (T command : assignedList) {
				if (checker.check(command)) {
					orders.add(command.order);
				}
			}
			
			boolean detected = orders.size() != 0 ? true : false;
			if (!detected) {
				return detected;
			}
			
			Collections.sort(orders);
			
			FromPage<T> newComparator = new FromPage<T>(issueKey, Collections.min(orders), counter.incrementAndGet());
			setOrder(newComparator);
			
			if (observer != null) {
				observer.update(null, newComparator);
			}
			
			notEmpty.signal();
			
			return detected;
		} finally {
			lock.unlock();
		}
	}
	
	/**
	 * The caller must hold lock; a PriorityQueue's comparator is fixed when it is built, so a new
	 * queue is built and every element is copied into it.
	 */
	private void setOrder(Comparator<T> comparator) {
		LinkedList<T> list = new LinkedList<T>();
		list.addAll(assignedList);
		
		// an empty or single-element queue falls back to the default capacity
		int capacity = assignedList.size();
		// The PriorityQueue constructor rejects a capacity below 1.
		if (capacity <= 1) {
			capacity = DEFAULT_CAPACITY;
		}
		assignedList = new PriorityQueue<T>(capacity, comparator); 

		Iterator<T> iterator = list.iterator();
		while (iterator.hasNext()) {
			assignedList.add(iterator.next());
		}
	}
	
	@Override
	public synchronized void update(Observable observable, Object data) {
		if (data instanceof Comparator) {
			lock.lock();
			try {
				@SuppressWarnings("unchecked")
				Comparator<T> newComparator = (Comparator<T>) data;
				setOrder(newComparator);
			} finally {
				lock.unlock();
			}
		}
	}
	
	/**
	 * Queued commands of the issue are removed and get their removal hook; running ones are only
	 * asked to terminate and stay in inProgressList until their worker resolves them.
	 */
	public void terminate(IssueKey issueKey) {
		lock.lock();
		try {
			Iterator<T> iterator = assignedList.iterator();
			while (iterator.hasNext()) {
				AbstractCommand newElement = iterator.next();
				if (newElement.issueKey.equals(issueKey)) {
					iterator.remove();
					newElement.onRemoveCommandFromStack();
				}
			}
			
			for (T command : inProgressList) {
				if (command.issueKey.equals(issueKey)) {
					command.terminate();
				}
			}
		} finally {
			lock.unlock();
		}
	}
	
	/**
	 * Ascending by order, so the smaller order runs first.
	 */
	public static class DefaultOrder<T extends AbstractCommand> implements Comparator<T> {
		@Override
		public int compare(T lhs, T rhs) {
			return (int) (lhs.order - rhs.order);
		}
	}
	
	/**
	 * Puts commands of issueKey ahead of all others. Among them, orders at or above order come
	 * first, then orders below it, each shifted by maxOrder. With order 7 and maxOrder 20, orders
	 * 3, 7 and 9 become 23, 7 and 9 and run as 7, 9, 3.
	 */
	public static class FromPage<T extends AbstractCommand> implements Comparator<T> {
		private long order;
		private IssueKey issueKey;
		private long maxOrder;
		
		public FromPage(IssueKey issueKey, long order, long maxOrder) {
			this.issueKey = issueKey;
			this.order = order;
			this.maxOrder = maxOrder;
		}
		
		@Override
		public int compare(T lhs, T rhs) {
			long compareResult = 0;
			if (lhs.issueKey.equals(issueKey) && rhs.issueKey.equals(issueKey)) {
				long lhsOrder = lhs.order;
				long rhsOrder = rhs.order;
				
				// commands queued before the starting order move behind the later ones
				if (lhsOrder < order) {
					lhsOrder += maxOrder;
				}
				if (rhsOrder < order) {
					rhsOrder += maxOrder;
				}
				
				compareResult = lhsOrder - rhsOrder;
			} else if (!lhs.issueKey.equals(issueKey) && rhs.issueKey.equals(issueKey)) {
				compareResult = 1;
			} else if (lhs.issueKey.equals(issueKey) && !rhs.issueKey.equals(issueKey)) {
				compareResult = -1;
			} else {
				// Two commands of other issues keep plain ascending order.
				compareResult = lhs.order - rhs.order;
			}
			
			return (int) compareResult;
		}
	}
}
