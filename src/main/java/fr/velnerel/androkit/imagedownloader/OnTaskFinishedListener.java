package fr.velnerel.androkit.imagedownloader;

/**
 * Fin d'une tâche, et fin de toutes les tâches
 */
public interface OnTaskFinishedListener {

    void onTaskFinished(String url);

    /**
     * Separate from the per-url onTaskFinished calls.
     */
    void onAllTasksFinished();
}
