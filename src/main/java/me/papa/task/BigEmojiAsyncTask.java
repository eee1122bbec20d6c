package me.papa.task;

/**
 * The task the emoji panel reads its big emoji list with.
 */
public abstract class BigEmojiAsyncTask<Params, Progress, Result> extends BaseAsyncTask<Params, Progress, Result> {
}
