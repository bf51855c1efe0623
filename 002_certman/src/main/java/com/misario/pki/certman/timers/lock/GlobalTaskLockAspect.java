/*
 * Wraps timer methods and TaskService.runTask in a lock kept in the TaskLock repository, so that
 * processes sharing that store skip a run while another holds the task's window. The around advice
 * builds a key from the annotations or the signature names, picks the lock duration, then calls
 * acquireLock. acquireLock finds or inserts the TaskLock row, checks doNotExecuteBefore, then
 * claims the window with an update that is passed the lastExecuted value it read. Only when
 * exactly one row is updated does the target method proceed; otherwise the advice returns null.
 * Methods carrying repeated @Schedules also get a fatal log line before they run.
 */
package com.misario.pki.certman.timers.lock;

import com.misario.pki.certman.model.lock.TaskLock;
import com.misario.pki.certman.repositories.TaskLockRepository;
import com.misario.pki.certman.utils.KLogger;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Optional;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.stereotype.Component;

@Aspect
@Component
public class GlobalTaskLockAspect {

    private final TaskLockRepository lockRepository;

    public GlobalTaskLockAspect(TaskLockRepository lockRepository) {
        this.lockRepository = lockRepository;
    }

    /*
        Define pointcut expressions
     */

    @Pointcut("@within(classTaskLock)")
    public void globalTaskLockEnabled(EnableGlobalTaskLock classTaskLock) {}


    @Pointcut("execution(* com.misario.pki.certman.timers.GlobalAppTimerTasks.*(..))")
    public void timerExecution() {}

    @Pointcut("execution(* com.misario.pki.certman.service.TaskService.runTask(..))")
    public void taskExecution() {}

    /**
     * Joins the two execution pointcuts with the class-level annotation check and binds that
     * annotation, so the advice can read its key and lockTime.
     */
    @Pointcut(value = "(taskExecution() || timerExecution()) && globalTaskLockEnabled(classTaskLock)", argNames = "classTaskLock")
    public void globalTaskLockApplicable(EnableGlobalTaskLock classTaskLock)  {
    }

    /*
        Actual advice code
     */

    @Before(value = "globalTaskLockApplicable(com.misario.pki.certman.timers.lock.EnableGlobalTaskLock) && @annotation(org.springframework.scheduling.annotation.Schedules)", argNames = "joinPoint")
    public void warnSchedulesWithDistributedLock(JoinPoint joinPoint) {

        KLogger.Write(String.format("METHOD %s HAS REPEATED SCHEDULES. THIS DOES NOT SUPPORT DISTRIBUTED LOCKING CURRENTLY.", joinPoint.getSignature().getName()), KLogger.LOG_LEVEL_FATAL);
    }

    @Around(value = "globalTaskLockApplicable(classTaskLock) && (@annotation(org.springframework.scheduling.annotation.Scheduled) || @annotation(methodTaskLock))", argNames = "joinPoint,classTaskLock,methodTaskLock")
    public Object wrapWithDistributedLock(ProceedingJoinPoint joinPoint, EnableGlobalTaskLock classTaskLock, GlobalTaskLock methodTaskLock) throws Throwable {

        String lockKey = getLockKey(joinPoint, classTaskLock, methodTaskLock);
        long lockMillis = getLockMillis(classTaskLock, methodTaskLock);

        if(!acquireLock(lockKey, lockMillis)) {
            // A skipped run returns null to the caller instead of throwing.
            return null;
        }

        return joinPoint.proceed();
    }


    public boolean acquireLock(String lockKey, long lockMillis) {
        // Looks the row up by key first. A missing row is inserted with only its key set here.
        Optional<TaskLock> maybeLock = lockRepository.findByKey(lockKey);
        TaskLock lock;
        if(maybeLock.isPresent()){
            lock = maybeLock.get();
        } else {
            TaskLock newLock = new TaskLock();
            newLock.setKey(lockKey);
            try {
                lock = lockRepository.save(newLock);
            }
            catch (DuplicateKeyException duplicateKeyException) {
                // Some other process must have inserted the same task at the same time. That's fine - this run is skipped.
                return false;
            }
        }

        // A null doNotExecuteBefore, for example on a freshly inserted row, lets the run go on to
        // the claim step.
        if(lock.getDoNotExecuteBefore() != null && Instant.now().isBefore(lock.getDoNotExecuteBefore())) {
            // a lock must have been acquired previously, and we're not yet allowed to execute it.
            return false;
        }

        Instant acquiredAt = Instant.now();

        // With lockMillis 60000 and acquiredAt 12:00:00, doNotExecuteBefore is 12:01:00. Any
        // process that reads the row before then returns false.
        Instant doNotExecuteBefore = acquiredAt.plus(lockMillis, ChronoUnit.MILLIS);

        // The update is passed the lastExecuted value read above. Success requires exactly one
        // updated row, so a count of 0 (or any other count) skips the run.
        long locksUpdated = lockRepository.findAndUpdateLastExecutedAndDoNotExecuteBeforeByKeyAndLastExecuted(lockKey, lock.getLastExecuted(), acquiredAt, doNotExecuteBefore);
        return locksUpdated == 1;
    }


    public String getLockKey(ProceedingJoinPoint joinPoint, EnableGlobalTaskLock classTaskLock, GlobalTaskLock methodTaskLock) {
        String classKey;
        if(classTaskLock.key().isEmpty()){
            classKey = joinPoint.getSignature().getDeclaringTypeName();
        } else {
            classKey = classTaskLock.key();
        }

        String methodKey;
        if(methodTaskLock != null && !methodTaskLock.key().isEmpty()) {
            methodKey = methodTaskLock.key();
        } else {
            methodKey = joinPoint.getSignature().getName();
        }

        // Joins the method part and the class part with no separator. For example, with no keys
        // set, method cleanUp in class com.x.Timers gives "cleanUpcom.x.Timers".
        return methodKey + classKey;
    }

    public long getLockMillis(EnableGlobalTaskLock classTaskLock, GlobalTaskLock methodTaskLock) {
        // A method annotation wins outright. Its lockTimeMillis has no default, so the key and the
        // time cannot be overridden separately.
        return methodTaskLock != null ? methodTaskLock.lockTimeMillis() : classTaskLock.lockTime();
    }
}
