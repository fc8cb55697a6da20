/*
 * Base activity that asks Application, on every resume while not finishing, whether to restart.
 */
package de.evlator.wse.app

import androidx.appcompat.app.AppCompatActivity

abstract class AbstractActivity : AppCompatActivity() {
	override fun onResume() {
		super.onResume()
		if (!isFinishing) {
			Application.doRestartIfNeeded(this)
		}
	}
}
