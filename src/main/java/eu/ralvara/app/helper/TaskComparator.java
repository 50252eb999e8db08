package eu.ralvara.app.helper;

import eu.ralvara.common.model.Task;

import java.util.Comparator;

public class TaskComparator implements Comparator<Task> {

    public int compare(Task obj1, Task obj2) {
        // null sorts before any task; a missing sort order counts as 0
        if (obj1 == null && obj2 == null) {
            return 0;
        } else if (obj1 == null) {
            return -1;
        } else if (obj2 == null) {
            return 1;
        } else {
            Integer int1 = obj1.getSortOrder() == null ? 0 : obj1.getSortOrder();
            Integer int2 = obj2.getSortOrder() == null ? 0 : obj2.getSortOrder();
            // Equal sort orders return 0, so a stable sort such as Collections.sort keeps tasks
            // with equal or missing order in their incoming order.
            return int1.compareTo(int2);
        }
    }
}
