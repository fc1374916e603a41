package de.vw.exam.server.bcf.modelling.admin.schedule;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A schedule can manage a list of tasks.
 *
 * @param <T>
 * @generated NOT
 */
public abstract class Schedule<T extends Task> {
    private final String modelId;
    private final List<T> tasks = new ArrayList<T>();
    private final ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();

    /**
     * @param modelId
     * @generated NOT
     * */
    protected Schedule(String modelId) {
        this.modelId = modelId;
    }

    /** @return the modelId
     * @generated NOT */
    public String getModelId() {
        return modelId;
    }

    /**
     * @param newTasks a non-null not-empty list of tasks that will be scheduled.
     * @generated NOT
     */
    public void addTasks(List<T> newTasks) {
        Lock lock = readWriteLock.writeLock();
        lock.lock();
        try {
            tasks.addAll(newTasks);
        } finally {
            lock.unlock();
        }
    }

    /**
     * @generated NOT
     */
    public void clearTasks() {
        final Lock lock = readWriteLock.writeLock();
        lock.lock();
        try {
            boolean hasRunning = false;
            for (T task : tasks) {
                if (task.getStatus() == TaskState.PLANNED
                        || task.getStatus() == TaskState.RUNNING) {
                    hasRunning = true;
                    break;
                }
            }
            if (hasRunning) {
                throw new RuntimeException(
                        "There are running or planned tasks. Please cancel them first.");
            }
            tasks.clear();
        } finally {
            lock.unlock();
        }
    }

    /**
     * @return all tasks.
     * @generated NOT
     */
    public List<T> getTasks() {
        final Lock lock = readWriteLock.readLock();
        lock.lock();
        try {
            return new ArrayList<>(tasks);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Set the state of the task with the given id, of all tasks (if the task id is null and
     * the state is FAILED or CANCELLED) and of all running or planned tasks if the state is FAILED.
     *
     * @param taskId (maybe null) to identify the task to set the new state. If null,
     *            potentially more than one task will be given the new state.
     * @param newState
     * @param newDescription (maybe null) the new description.
     * @generated NOT
     */
    public void setTaskStatus(String taskId, TaskState newState, String newDescription) {
        final Lock lock = readWriteLock.readLock(); //we lock, but do not change tasks.
        lock.lock();
        try {
            for (T task : tasks) {
                TaskState old = task.getStatus();
                if ((taskId == null && (newState == TaskState.FAILED || newState == TaskState.CANCELLED))
                    || (newState == TaskState.FAILED && (old == TaskState.PLANNED || old == TaskState.RUNNING))
                    || task.getTaskId().equals(taskId)) {
                    task.setStatus(newState);
                    if (newDescription != null) {
                        task.setDescription(newDescription);
                    }
                }
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * @return true if there are no tasks.
     * @generated NOT
     */
    public boolean isEmpty() {
        final Lock lock = readWriteLock.readLock();
        lock.lock();
        try {
            return tasks.isEmpty();
        } finally {
            lock.unlock();
        }
    }

}
