/*
 * Declares three handlers, each receiving a selected calendar date as an Int.
 */
package de.evlator.wse.model.listener

interface ICalendarDaySelectedCallback {
	fun onCalendarDaySelected(dateInSec: Int)
	fun onCalendarDaySelectedScrollDay(dateInSec: Int)
	fun onCalendarDaySelectedScrollAsset(dateInSec: Int)
}
