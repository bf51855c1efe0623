/*
 * Exposes admin REST endpoints under /admin/task to list, fetch, add, update and delete Task
 * records. Each handler passes its path id and body straight to the TaskService given through the
 * constructor and returns the service's result.
 */
package com.misario.pki.certman.controller;

import com.misario.pki.certman.model.task.Task;
import com.misario.pki.certman.service.TaskService;

import io.swagger.v3.oas.annotations.Operation;

import java.util.List;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/admin/task")
public class TaskController {

    private final TaskService taskService;

    public TaskController(TaskService taskService) {
        this.taskService = taskService;
    }

    @Operation(summary = "Get all Tasks")
    @GetMapping("")
    public List<Task> getAllTasks() {
        return taskService.getAllTasks();
    }

    @Operation(summary = "Get a specific Task")
    @GetMapping("/{id}")
    public Task getTask(@PathVariable String id) {
        // The id is taken from the path; what happens for an unknown id is decided by
        // TaskService.getTaskById.
        return taskService.getTaskById(id);
    }

    @Operation(summary = "Add a Task")
    @PostMapping("/add")
    public Task addTask(@RequestBody Task task) {
        return taskService.addTask(task);
    }

    @Operation(summary = "Add a Task")
    @PatchMapping("/{id}/update")
    public Task updateTask(@PathVariable String id, @RequestBody Task task) {
        // Both the path id and the body go to the service, which decides how the id and any id in
        // the body are reconciled.
        return taskService.updateTask(id, task);
    }

    @Operation(summary = "Delete a Task")
    @DeleteMapping("/{id}")
    public void deleteTask(@PathVariable String id) {
        // Returns no body; the outcome for a missing id depends on TaskService.deleteById.
        taskService.deleteById(id);
    }

}
