/*
 * Keeps saved tasks and an in-memory table of scheduled futures in step. Adding or updating a task
 * validates and saves it, then schedules it on the Spring TaskScheduler, either once or at a fixed
 * rate from its next start. On each run the task is reloaded and its schedule-change time is
 * compared with the time its future was registered, which catches outdated futures. A current run
 * then takes a per-task lock and runs the task's script, waiting for it to finish. syncTasks
 * reconciles the table with the repository, and cleanUpLocks deletes "task_" locks whose task is
 * gone.
 */
package com.misario.pki.certman.service;

import com.misario.pki.certman.model.task.Task;
import com.misario.pki.certman.repositories.TaskLockRepository;
import com.misario.pki.certman.repositories.TaskRepository;
import com.misario.pki.certman.timers.lock.GlobalTaskLockAspect;
import com.misario.pki.certman.utils.CmSettings;
import com.misario.pki.certman.utils.DataUtils;
import com.misario.pki.certman.utils.KLogger;

import java.time.Duration;
import java.time.Instant;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.stream.Collectors;

import org.springframework.core.task.TaskRejectedException;
import org.springframework.http.HttpStatus;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;

@Service
public class TaskService {
    private final TaskRepository taskRepository;
    private final TaskScheduler taskScheduler;
    private final MongoUserDetailsService mongoUserDetailsService;
    private final ScriptService scriptService;
    private final GlobalTaskLockAspect globalTaskLockAspect;
    private final TaskLockRepository taskLockRepository;

    /**
     * scheduledAt is when the future was registered; a task whose scheduleChangedAt is later than
     * this has an outdated future.
     */
    private record ScheduledTask(ScheduledFuture<?> future, Instant scheduledAt) {}
    /**
     * Keyed by task ID. cancelTask only cancels the future and leaves the entry in place.
     */
    private final ConcurrentHashMap<String, ScheduledTask> scheduledTasks = new ConcurrentHashMap<>();

    /**
     * Marks the lock keys that belong to tasks, so cleanUpLocks leaves every other lock alone.
     */
    public static final String TASK_LOCK_PREFIX = "task_";

    public TaskService(TaskRepository taskRepository,
                       TaskScheduler taskScheduler,
                       MongoUserDetailsService mongoUserDetailsService,
                       ScriptService scriptService, GlobalTaskLockAspect globalTaskLockAspect,
                       TaskLockRepository taskLockRepository) {
        this.taskRepository = taskRepository;
        this.taskScheduler = taskScheduler;
        this.mongoUserDetailsService = mongoUserDetailsService;
        this.scriptService = scriptService;
        this.globalTaskLockAspect = globalTaskLockAspect;
        this.taskLockRepository = taskLockRepository;
    }

    //Get all tasks
    public List<Task> getAllTasks() {
        return taskRepository.findAll();
    }

    //Get task by ID
    public Task getTaskById(String id) {
        return taskRepository
                .findById(id)
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "There is no Task with ID " + id));
    }

    public Task addTask(Task task) {
        // Set before scheduling because runTask compares it with the registration time taken later
        // in scheduleTask, so the first run is not seen as outdated.
        task.setScheduleChangedAt(Instant.now());
        // validateTask fills defaults and throws before the insert, so an invalid task is neither
        // saved nor scheduled.
        task = taskRepository.insert(validateTask(task));

        scheduleTask(task);

        return task;
    }

    public Task updateTask(String id, Task newTask) {
        Task currentTask = getTaskById(id);

        // Must be computed before the copy below, which writes the new values into currentTask.
        boolean scheduleChanged = scheduleChanged(currentTask, newTask);

        DataUtils.CopyOnlyNonNullProperties(newTask, currentTask);

        // Only a change to enabled, start or repeat bumps the time; a rename or script change
        // keeps the current future, which reloads the task by ID on each run anyway.
        if(scheduleChanged) {
            currentTask.setScheduleChangedAt(Instant.now());
        }

        currentTask = taskRepository.save(validateTask(currentTask));

        if(scheduleChanged) {
            // The new change time is later than the old future's registration time, so
            // scheduleTask cancels that future and registers a new one.
            scheduleTask(currentTask);
        }

        return currentTask;
    }

    /**
     * Null fields in newTask count as unchanged, matching the copy that only takes non-null
     * properties. A negative repeat value is never counted as a change here.
     */
    public boolean scheduleChanged(Task currentTask, Task newTask) {
        return (newTask.getEnabled() != null && !newTask.getEnabled().equals(currentTask.getEnabled())) ||
               (newTask.getStartingAt() != null && !newTask.getStartingAt().equals(currentTask.getStartingAt())) ||
               (newTask.getRepeatEverySeconds() != null && newTask.getRepeatEverySeconds() >= 0 && !newTask.getRepeatEverySeconds().equals(currentTask.getRepeatEverySeconds()));
    }

    public void deleteById(String id) {
        // Cancelled first so no further run fires; a run that still fires finds no task and
        // cancels again.
        cancelTask(id);
        taskRepository.deleteById(id);
    }

    public Task validateTask(Task task) {
        // Defaults are filled before the checks, since the checks below and the later scheduling
        // code unbox these fields.
        if(task.getEnabled() == null) {
            task.setEnabled(false);
        }
        if(task.getRepeatEverySeconds() == null){
            task.setRepeatEverySeconds(0L);
        }
        if(task.getRunWithUser() == null) {
            task.setRunWithUser(false);
        }

        if(DataUtils.StrIsEmpty(task.getName())) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Name cannot be empty.");
        }
        // The task's own ID is excluded, so an update that keeps its name is not reported as a
        // conflict.
        if(taskRepository.existsByIdNotAndName(task.getId(), task.getName())) {
            throw new ResponseStatusException(HttpStatus.CONFLICT, "A Task with the name " + task.getName() + " already exists.");
        }
        if(DataUtils.StrIsEmpty(task.getScriptId())) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Script cannot be empty.");
        }
        if(task.getStartingAt() == null) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Start time cannot be empty.");
        }
        if(task.getRepeatEverySeconds() != null && task.getRepeatEverySeconds() < 0L) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Repeat time must be greater than or equal to zero, got " + task.getRepeatEverySeconds() + ".");
        }
        // getRunWithUser is non-null here because of the default set above.
        if(task.getRunWithUser() && DataUtils.StrIsEmpty(task.getApiTokenUserId())) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "User ID must be provided if 'Run With User' is set.");
        }

        return task;
    }

    public void cancelTask(String id) {
        var scheduled = scheduledTasks.get(id);
        if(scheduled != null) {
            // cancel(false) does not interrupt a run already in progress.
            scheduled.future().cancel(false);
        }
    }

    /**
     * Expects non-null startingAt and repeatEverySeconds, as validateTask ensures. A start equal
     * to now counts as past. Example: start 10:00:00, repeat 60 s, now 10:02:30 gives 150 s
     * elapsed, 2 whole periods, so the next start is 10:00:00 + 3 × 60 s = 10:03:00. A past start
     * with no repeat gives empty.
     */
    public Optional<Instant> nextStart(Task task) {
        var now = Instant.now();
        if(task.getStartingAt().isAfter(now)) {
            return Optional.of(task.getStartingAt());
        }
        else if(task.getRepeatEverySeconds() <= 0) {
            return Optional.empty();
        }
        else {
            var repeatEvery = Duration.ofSeconds(task.getRepeatEverySeconds());
            var repeatsSince = task.getStartingAt().until(now).dividedBy(repeatEvery);
            var repeatsUntilNext = repeatsSince + 1;
            return Optional.of(task.getStartingAt().plus(repeatEvery.multipliedBy(repeatsUntilNext)));
        }
    }

    /**
     * Synchronized with syncTasks, so calls from updates, runs and syncs do not interleave their
     * reads and replacements of the table entry.
     */
    public synchronized void scheduleTask(Task task) {
        var scheduled = scheduledTasks.get(task.getId());
        if(scheduled != null) {
            // An existing future is kept unless the task changed after that future was registered,
            // so repeated syncs of unchanged tasks do nothing.
            if(!task.getScheduleChangedAt().isAfter(scheduled.scheduledAt)) {
                return;
            } else {
                scheduled.future.cancel(false);
            }
        }
        // A disabled task still had any outdated future cancelled above, so disabling stops it.
        if(!task.getEnabled()) {
            return;
        }

        nextStart(task).ifPresentOrElse((startAt) -> {
            try {
                ScheduledFuture<?> future;
                // A positive repeat gives fixed-rate runs from the computed next start. Zero gives
                // a single run.
                if (task.getRepeatEverySeconds() != null && task.getRepeatEverySeconds() > 0) {
                    future = taskScheduler.scheduleAtFixedRate(() -> runTask(task.getId()), startAt, Duration.ofSeconds(task.getRepeatEverySeconds()));
                } else {
                    future = taskScheduler.schedule(() -> runTask(task.getId()), startAt);
                }
                // The registration time is taken after scheduling, so it is later than the
                // scheduleChangedAt that led to this call.
                scheduledTasks.put(task.getId(), new ScheduledTask(future, Instant.now()));
            } catch (TaskRejectedException e) {
                KLogger.Write("Unable to schedule task " + task.getName() + ": " + e.getMessage(), KLogger.LOG_LEVEL_ERROR);
            }
        }, () -> {
            //Disable the task - it will never run again
            task.setEnabled(false);
            // The new change time makes a later sync treat any old entry as outdated: it cancels
            // that entry and then stops because the task is disabled.
            task.setScheduleChangedAt(Instant.now());
            taskRepository.save(task);
        });
    }

    public synchronized void syncTasks() {
        var tasks = taskRepository.findAll();

        //Remove tasks that no longer exist
        var deletedTaskIds = new HashSet<>(scheduledTasks.keySet());
        deletedTaskIds.removeAll(tasks.stream().map(Task::getId).collect(Collectors.toSet()));

        //Update the scheduling of existing tasks
        for(var task : tasks) {
            scheduleTask(task);
        }
        for(var id : deletedTaskIds) {
            cancelTask(id);
        }
    }

    public void cleanUpLocks() {
        var locks = taskLockRepository.findAll();
        // Lock keys that some existing task would use.
        var usedLocks = taskRepository.findAll().stream()
                .map((task) -> getTaskLockKey(task.getId()))
                .collect(Collectors.toSet());

        int deletedLocks = 0;
        for(var lock : locks) {
            //Only delete locks related to Tasks
            if(!lock.getKey().startsWith(TASK_LOCK_PREFIX)) {
                continue;
            }

            //We can safely delete a lock because the ID wasn't associated with any Task
            if(!usedLocks.contains(lock.getKey())) {
                taskLockRepository.delete(lock);
                ++deletedLocks;
            }
        }

        if(deletedLocks > 0) {
            KLogger.Write("Deleted " + deletedLocks + " unused task locks.", KLogger.LOG_LEVEL_DEBUG);
        }
    }

    public String getTaskLockKey(String id) {
        return TASK_LOCK_PREFIX + id;
    }

    public void runTask(String id) {
        taskRepository.findById(id).ifPresentOrElse((currentTask) -> {
            var scheduled = scheduledTasks.get(id);

            // An outdated or unregistered future does not run the script. scheduleTask replaces it
            // with one for the current settings.
            if(scheduled == null || currentTask.getScheduleChangedAt().isAfter(scheduled.scheduledAt())) {
                //Reschedule if this function has been called for an outdated schedule
                scheduleTask(currentTask);
                return;
            }

            // The lock time is the total script limit converted to milliseconds, e.g. 300 s gives
            // 300000 ms. If the lock is not acquired, this run does nothing.
            if(globalTaskLockAspect.acquireLock(
                    getTaskLockKey(id),
                    CmSettings.GetCurrentVersion().getScriptTotalLimitSeconds() * 1000L
            )) {
                try {
                    KLogger.Write("Running Task '" + currentTask.getName() + "'.", KLogger.LOG_LEVEL_DEBUG);

                    var future = scriptService.runScript(
                            currentTask.getScriptId(),
                            currentTask.getScriptArguments(),
                            (resource, key) -> {
                                // Only the key "apiurl", in any letter case, is resolved here;
                                // every other key gets null.
                                if (!key.equalsIgnoreCase("apiurl")) {
                                    return null;
                                }
                                try {
                                    var systemUrl = CmSettings.GetCurrentVersion().getSystemUrl();
                                    if (!systemUrl.endsWith("/")) {
                                        systemUrl += "/";
                                    }
                                    return systemUrl + "api/";
                                } catch (Exception e) {
                                    return "NO SYSTEM URL FOUND";
                                }
                            },
                            (resource) -> currentTask.getRunWithUser() ? mongoUserDetailsService.findById(currentTask.getApiTokenUserId()) : Optional.empty(),
                            null,
                            true
                    );

                    if (future == null) {
                        KLogger.Write("Task with name '" + currentTask.getName() + "' failed to run script, see logs for details.", KLogger.LOG_LEVEL_ERROR);
                    } else {
                        // Blocks this scheduler thread until the script finishes, so the lock is
                        // held for the whole run; failures from join are logged by the catch
                        // below.
                        future.join();
                    }
                } catch (Exception e) {
                    KLogger.Write("Task with name '" + currentTask.getName() + "' failed to run script: " + e.getMessage(), KLogger.LOG_LEVEL_ERROR);
                } finally {
                    // The run is over, so the lock is released and the next run is not skipped
                    taskLockRepository.findByKey(getTaskLockKey(id)).ifPresent(lock -> {
                        lock.setDoNotExecuteBefore(Instant.now());
                        taskLockRepository.save(lock);
                    });
                }
            }
        }, () -> {
            // The task no longer exists in the repository, so its future is stopped.
            cancelTask(id);
        });
    }
}
