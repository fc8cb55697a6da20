/*
 * Generic completion callback; the task passes itself back, with codes and an optional cause on
 * failure.
 */
package de.evlator.wse.model.listener

interface IRequestCallback<T> {
	fun onFinish(task: T)
	fun onFailure(task: T, errorCode: Int, suggestionCode: Int, exception: Throwable?)
}
