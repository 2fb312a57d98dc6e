/*
 * Implements the Play services Task contract for this framework's tasks. Subclasses fill m_result,
 * m_success, m_cancelled and m_exception and then call dispatchCompletion. The registration
 * methods store wrappers that post each listener to its executor, and also post it at once when
 * the task is already complete in a matching state. The getters and listener lists are guarded by
 * m_lock, and attachDependant chains one downstream task per task; this is how AllTasksTask and
 * ContinuationTask learn of completion.
 */
package com.belrebex.framework;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

public abstract class BaseTask extends Task {
	public BaseTask(@NonNull ExecutorService executor) {
		m_executor = executor;
		m_complete = false;
		m_cancelled = false;
		m_success = false;
		m_exception = null;
		m_result = null;
		m_lock = new Object();
	}

	/**
	 * Completes the task at most once, since a second call returns at the m_complete check.
	 * Listeners run in the order cancel, then success or failure, then complete, and the dependant
	 * is notified last, all while m_lock is held.
	 */
	public final void dispatchCompletion() {
		synchronized (m_lock) {
			if (m_complete)
				return;

			// A subclass that set m_success but also stored an exception or was cancelled still
			// ends as a failure.
			m_success = m_success && !m_cancelled && m_exception == null;
			m_complete = true;

			// Index loops over the size at entry, so listeners added meanwhile are not called here
			if (m_cancelled && m_cancelListeners != null) {
				for (int i = 0, size = m_cancelListeners.size(); i < size; i++)
					m_cancelListeners.get(i).onCanceled();
			}

			if (m_success && m_successListeners != null) {
				for (int i = 0, size = m_successListeners.size(); i < size; i++)
					m_successListeners.get(i).onSuccess(m_result);
			} else if (!m_success) {
				// Failure listeners always receive a non-null exception, so a plain Exception
				// stands in when none was recorded.
				// A cancellation is no failure and gets none.
				if (m_exception == null && !m_cancelled)
					m_exception = new Exception();

				if (m_failureListeners != null && m_exception != null) {
					for (int i = 0, size = m_failureListeners.size(); i < size; i++)
						m_failureListeners.get(i).onFailure(m_exception);
				}
			}

			if (m_completeListeners != null) {
				for (int i = 0, size = m_completeListeners.size(); i < size; i++)
					m_completeListeners.get(i).onComplete(this);
			}

			// Signal dependency completion
			if (m_dependant != null) {
				((TaskCompleteListener) m_dependant).onTaskComplete(this);
				// Clearing the field means the dependant is notified only once, and a later
				// attachDependant call is accepted and notified at once.
				m_dependant = null;
			}
		}
	}

	/**
	 * Links one downstream task to this one. A second attach while a dependant is set throws
	 * InvalidParameterException, and an argument that is not a BaseTask throws ClassCastException.
	 * If this task has already completed, the dependant is notified at once on the calling thread.
	 */
	public final void attachDependant(@NonNull TaskCompleteListener dependant) {
		synchronized (m_lock) {
			if (m_dependant != null)
				throw new InvalidParameterException();
			m_dependant = (BaseTask) dependant;

			if (m_complete)
				dependant.onTaskComplete(this);
		}
	}

	@Override
	@NonNull
	public Task addOnCanceledListener(@NonNull OnCanceledListener listener) {
		// Listeners added without an executor run on the task's own executor service.
		return addOnCanceledListener(m_executor, listener);
	}

	@Override
	@NonNull
	public Task addOnCanceledListener(@NonNull Activity activity, @NonNull OnCanceledListener listener) {
		// Runs the listener through the activity's main-thread executor.
		return addOnCanceledListener(activity.getMainExecutor(), listener);
	}

	@Override
	@NonNull
	public Task addOnCanceledListener(@NonNull Executor executor, @NonNull OnCanceledListener listener) {
		synchronized (m_lock) {
			if (m_cancelListeners == null) {
				m_cancelListeners = new ArrayList<OnCanceledListener>(1);
			}
			// Each listener is stored as a call through its executor, so completion never runs it on
			// the completing thread.
			m_cancelListeners.add(() -> executor.execute(new actions.DeferredAction(listener, 16)));

			// For a task that is already complete the stored wrapper is never invoked, because
			// dispatchCompletion returns early after its first run, so a late listener is served
			// only by this direct call.
			if (m_complete && m_cancelled) {
				executor.execute(new actions.DeferredAction(listener, 16));
			}
		}

		return this;
	}

	@Override
	@NonNull
	public Task addOnCompleteListener(@NonNull OnCompleteListener listener) {
		return addOnCompleteListener(m_executor, listener);
	}

	@Override
	@NonNull
	public Task addOnCompleteListener(@NonNull Activity activity, @NonNull OnCompleteListener listener) {
		return addOnCompleteListener(activity.getMainExecutor(), listener);
	}

	@Override
	@NonNull
	public Task addOnCompleteListener(@NonNull Executor executor, @NonNull OnCompleteListener listener) {
		synchronized (m_lock) {
			if (m_completeListeners == null) {
				m_completeListeners = new ArrayList<OnCompleteListener>(1);
			}
			// The wrapper ignores the task it is given and builds its runnable from this task and
			// the listener.
			m_completeListeners.add(t -> executor.execute(new app.tasks.IdRunnable(24, this, listener)));

			// A complete listener is called late for any outcome: success, failure or
			// cancellation.
			if (m_complete) {
				executor.execute(new app.tasks.IdRunnable(24, this, listener));
			}
		}

		return this;
	}

	@Override
	@NonNull
	public Task addOnFailureListener(@NonNull OnFailureListener listener) {
		return addOnFailureListener(m_executor, listener);
	}

	@Override
	@NonNull
	public Task addOnFailureListener(@NonNull Activity activity, @NonNull OnFailureListener listener) {
		return addOnFailureListener(activity.getMainExecutor(), listener);
	}

	@Override
	@NonNull
	public Task addOnFailureListener(@NonNull Executor executor, @NonNull OnFailureListener listener) {
		synchronized (m_lock) {
			if (m_failureListeners == null) {
				m_failureListeners = new ArrayList<OnFailureListener>(1);
			}
			m_failureListeners.add(e -> executor.execute(new app.tasks.IdRunnable(23, this, listener)));

			// Failure listeners are called late only when the task has completed without success.
			// A cancellation that recorded no exception is no failure.
			if (m_complete && m_exception != null) {
				executor.execute(new app.tasks.IdRunnable(23, this, listener));
			}
		}

		return this;
	}

	@Override
	@NonNull
	public Task addOnSuccessListener(@NonNull OnSuccessListener listener) {
		return addOnSuccessListener(m_executor, listener);
	}

	@Override
	@NonNull
	public Task addOnSuccessListener(@NonNull Activity activity, @NonNull OnSuccessListener listener) {
		return addOnSuccessListener(activity.getMainExecutor(), listener);
	}

	@Override
	@NonNull
	public Task addOnSuccessListener(@NonNull Executor executor, @NonNull OnSuccessListener listener) {
		synchronized (m_lock) {
			if (m_successListeners == null) {
				m_successListeners = new ArrayList<OnSuccessListener>(1);
			}
			m_successListeners.add(r -> executor.execute(new app.tasks.IdRunnable(25, this, listener)));

			// After dispatchCompletion, m_success is true only for a task that was neither
			// cancelled nor left an exception, so failed or cancelled tasks never call success
			// listeners here.
			if (m_complete && m_success) {
				executor.execute(new app.tasks.IdRunnable(25, this, listener));
			}
		}

		return this;
	}

	@Override
	@NonNull
	public Task continueWith(@NonNull Continuation continuation) {
		// continueWith builds a mode 0 ContinuationTask whose result is the continuation's return
		// value, while continueWithTask builds mode 1, which waits for the Task the continuation
		// returns.
		return new ContinuationTask(m_executor, this, continuation, 0);
	}

	@Override
	@NonNull
	public Task continueWithTask(@NonNull Continuation continuation) {
		return new ContinuationTask(m_executor, this, continuation, 1);
	}

	@Override
	@Nullable
	public Exception getException() {
		synchronized (m_lock) {
			return m_exception;
		}
	}

	@Override
	public Object getResult() {
		synchronized (m_lock) {
			// As in Play services, only a successful task has a result: an incomplete one is an
			// illegal state and a failed one throws its exception wrapped.
			if (!m_complete)
				throw new IllegalStateException("Task is not yet complete");
			if (m_cancelled)
				throw new CancellationException("Task is already canceled.");
			if (m_exception != null)
				throw new RuntimeException(m_exception);
			return m_result;
		}
	}

	@Override
	public Object getResult(@NonNull Class aClass) throws Throwable {
		synchronized (m_lock) {
			// An exception of the given class is thrown as it is.
			if (m_complete && !m_cancelled && aClass.isInstance(m_exception))
				throw m_exception;
			return getResult();
		}
	}

	@Override
	public boolean isCanceled() {
		synchronized (m_lock) {
			return m_cancelled;
		}
	}

	@Override
	public boolean isComplete() {
		synchronized (m_lock) {
			return m_complete;
		}
	}

	@Override
	public boolean isSuccessful() {
		synchronized (m_lock) {
			return m_complete && !m_cancelled && m_success;
		}
	}

	@NonNull public final ExecutorService m_executor;
	/**
	 * Guards the flags, result, exception, listener lists and dependant in the getters, the
	 * registration methods, dispatchCompletion and attachDependant.
	 */
	@NonNull public final Object m_lock;
	/**
	 * The single task told of completion; attachDependant sets it and dispatchCompletion clears it
	 * after notifying.
	 */
	@Nullable public BaseTask m_dependant;
	/**
	 * Each list is created on its first registration, so null means no listener of that kind was
	 * added.
	 */
	@Nullable public ArrayList<OnCanceledListener> m_cancelListeners;
	@Nullable public ArrayList<OnCompleteListener> m_completeListeners;
	@Nullable public ArrayList<OnFailureListener> m_failureListeners;
	@Nullable public ArrayList<OnSuccessListener> m_successListeners;
	public boolean m_complete;
	public boolean m_cancelled;
	public boolean m_success;
	@Nullable public Object m_result;
	@Nullable public Exception m_exception;
}
