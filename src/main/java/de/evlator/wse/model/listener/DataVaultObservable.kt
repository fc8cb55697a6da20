package de.evlator.wse.model.listener

import android.database.Observable

/**
 * The observer list of DataVault and Settings: registerObserver/unregisterObserver come from
 * [Observable], and every IDataVaultObserver call is handed on to each registered observer.
 */
class DataVaultObservable : Observable<IDataVaultObserver>(), IDataVaultObserver {
	// Walks a copy, so an observer may unregister itself while it is being notified.
	private inline fun each(call: (IDataVaultObserver) -> Unit) = synchronized(mObservers) { mObservers.toList() }.forEach(call)

	override fun onAppConfigFailure(error: String?) = each { it.onAppConfigFailure(error) }
	override fun onAppConfigSuccess() = each { it.onAppConfigSuccess() }
	override fun onCalendarDataFullDone(success: Boolean, msg: String?) = each { it.onCalendarDataFullDone(success, msg) }
	override fun onCalendarDataChanged(date: Int) = each { it.onCalendarDataChanged(date) }
	override fun onRowDataFailed(id: Long, error: String?) = each { it.onRowDataFailed(id, error) }
	override fun onRowDataChanged(id: Long) = each { it.onRowDataChanged(id) }
	override fun onSourcesChanged() = each { it.onSourcesChanged() }
	override fun onSportTypesChanged() = each { it.onSportTypesChanged() }
	override fun onPrioritySportTypeChanged(sportTypeId: Int) = each { it.onPrioritySportTypeChanged(sportTypeId) }
}
