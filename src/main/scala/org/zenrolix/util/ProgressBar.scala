package org.zenrolix.util

/**
 * One-line text bar of a training's progress on stdout, redrawn in place after every step.
 */
class ProgressBar {

	private val width = 50

	def step(current: Int, total: Int)
	{
		val done = current * width / total
		print("\r[" + "=" * done + " " * (width - done) + "] " + current * 100 / total + "% (" + current + "/" + total + ")")
	}

	def end()
	{
		println
	}
}
