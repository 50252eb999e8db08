/*
 * Orders tasks by ascending sort order, so a sorted list begins with the lowest value, and two
 * tasks with equal sort orders compare as 0.
 */
package eu.ralvara.app.helper;

import eu.ralvara.common.model.Task;

import java.util.Comparator;

public class TaskComparator implements Comparator<Task> {

    public int compare(Task task1, Task task2) {
        // null sorts before any task; a missing sort order counts as 0
        if (task1 == null && task2 == null) {
            return 0;
        } else if (task1 == null) {
            return -1;
        } else if (task2 == null) {
            return 1;
        } else {
            // Example: a task with no sort order compares as 0 against a task with -1, so the -1
            // task sorts first.
            Integer sortOrder1 = task1.getSortOrder() == null ? 0 : task1.getSortOrder();
            Integer sortOrder2 = task2.getSortOrder() == null ? 0 : task2.getSortOrder();
            return sortOrder1.compareTo(sortOrder2);
        }
    }
}
