/*
 * Observer hooks for config, calendar, row, source and sport-type events; every method has an
 * empty default body, so an implementer overrides only what it needs.
 */
package de.evlator.wse.model.listener

interface IDataVaultObserver {
	fun onAppConfigFailure(error: String?) {}
	fun onAppConfigSuccess() {}
	fun onCalendarDataFullDone(success: Boolean = true, msg: String? = null) {}
	fun onCalendarDataChanged(date: Int) {}
	fun onRowDataFailed(id: Long, error: String?) {}
	fun onRowDataChanged(id: Long) {}
	fun onSourcesChanged() {}
	fun onSportTypesChanged() {}
	fun onPrioritySportTypeChanged(sportTypeId: Int) {}
}
