package org.zenrolix.vml.test

import java.io.{ByteArrayOutputStream, PrintStream}
import java.nio.file.{Files, Path}

import com.github.stefanbirkner.systemlambda.SystemLambda.catchSystemExit
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.io.TempDir

/** Temporary CSV and model files, and what a model prints, for the model suites. */
abstract class ModelSuite {

	@TempDir
	var dir: Path = _

	def file(lines: String*): String =
		Files.write(Files.createTempFile(dir, "vml", ".csv"), lines.mkString("", "\n", "\n").getBytes).toString

	def path(name: String): String = dir.resolve(name).toString

	/** What body prints on stdout and stderr, through Java's streams and Scala's Console. */
	def printed(body: => Unit): String =
	{
		val bytes = new ByteArrayOutputStream
		val stream = new PrintStream(bytes, true)
		val (out, err) = (System.out, System.err)
		System.setOut(stream)
		System.setErr(stream)
		try Console.withOut(stream)(body) finally {
			System.setOut(out)
			System.setErr(err)
		}
		bytes.toString
	}

	/** What body prints before it exits, which it must do with status 1. */
	def exitMessage(body: => Unit): String = printed(assertEquals(1, catchSystemExit(() => body)))
}
