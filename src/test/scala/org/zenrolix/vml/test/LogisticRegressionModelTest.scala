/*
 * Runs the same checks against both the Java and the Scala LogisticRegressionModel through a
 * structural type. A sized model has 3 classes and 2 features. The shared training file has twelve
 * rows, each a label then two features, four rows per class. Output is captured by printed, and
 * failures are checked through exitMessage. Unlike KMeans, training rows here carry a label, and
 * test reads the class count from the model.
 */
package org.zenrolix.vml.test

import scala.language.reflectiveCalls

import org.junit.jupiter.api.Assertions.{assertArrayEquals, assertTrue}
import org.junit.jupiter.api.Test
import org.zenrolix.vml.{java => jvml, scala => svml}

/** The jobs of both LogisticRegressionModel classes, through the members they share. */
abstract class LogisticRegressionModelSuite extends ModelSuite {

	/**
	 * Both model classes must conform to this, or the overriding newModel and sized will not
	 * compile. alpha and gamma are passed through unchanged.
	 */
	type LogisticRegression = {
		def setNumClasses(numClasses: Int): Unit
		def setNumFeatures(numFeatures: Int): Unit
		def setWeights(weights: Array[Float]): Unit
		def setIntercepts(intercepts: Array[Float]): Unit
		def getWeights(): Array[Float]
		def getIntercepts(): Array[Float]
		def trainCPU(filename: String, numExamples: Int, alpha: Float, gamma: Float, numIterations: Int): Unit
		def train(filename: String, numExamples: Int, alpha: Float, gamma: Float, numIterations: Int): Unit
		def save(filename: String): Unit
		def load(filename: String): Unit
		def test(filename: String): Unit
	}

	def newModel(): LogisticRegression
	/** A model of 3 classes and 2 features. */
	def sized(): LogisticRegression

	// Three classes around (1,1), (5,1) and (3,5).
	def training = file("0,1,1.5", "1,5,1.5", "2,3,5", "0,1.5,0.5", "1,4.5,0.5", "2,2.5,4.5",
		"0,0.5,1", "1,5.5,1", "2,3.5,5.5", "0,1,0.5", "1,5,0.5", "2,3,4.5")

	/**
	 * Returns the model itself, so a check can read both weights and intercepts or run test on it.
	 */
	def trained(train: (LogisticRegression, String) => Unit): LogisticRegression =
	{
		val model = sized()
		printed(train(model, training))
		model
	}

	@Test
	def trainCPUSeparatesTheClasses()
	{
		// The model must classify every training row correctly, which test reports as "(12/12)".
		val model = trained(_.trainCPU(_, 12, 0.5f, 0.9f, 200))
		assertTrue(printed(model.test(training)).contains("(12/12)"))
		// A count above the file's rows trains on the rows alone.
		val counted = trained(_.trainCPU(_, 30, 0.5f, 0.9f, 200))
		// The count of 30 reads the same 12 rows, so exact equality is required.
		assertArrayEquals(model.getIntercepts(), counted.getIntercepts())
		assertArrayEquals(model.getWeights(), counted.getWeights())
	}

	@Test
	def trainOnTheAcceleratorGivesTheCPUModel()
	{
		val cpu = trained(_.trainCPU(_, 12, 0.5f, 0.9f, 50))
		// Counts of 12 and 30 on the accelerator must both match the 50-iteration CPU model within
		// 1e-4.
		for(count <- Seq(12, 30)) {
			val accelerator = trained(_.train(_, count, 0.5f, 0.9f, 50))
			assertArrayEquals(cpu.getIntercepts(), accelerator.getIntercepts(), 1e-4f)
			assertArrayEquals(cpu.getWeights(), accelerator.getWeights(), 1e-4f)
		}
	}

	@Test
	def saveThenLoadGivesTheSameModel()
	{
		val model = sized()
		// Six weights are 3 classes times 2 features; there is one intercept per class.
		model.setWeights(Array(0.1f, -2.5f, 1e-3f, 7f, 3.25f, -0.75f))
		model.setIntercepts(Array(1.5f, -0.2f, 4e-5f))
		val loaded = sized()
		printed {
			model.save(path("model.txt"))
			loaded.load(path("model.txt"))
		}
		assertArrayEquals(model.getWeights(), loaded.getWeights())
		assertArrayEquals(model.getIntercepts(), loaded.getIntercepts())
	}

	@Test
	def testCountsPredictionsOfWeightsSetByTheCaller()
	{
		val model = newModel()
		model.setNumClasses(2)
		model.setNumFeatures(2)
		// Class 0 scores the first feature, class 1 the second, after its intercept of 1.
		model.setWeights(Array(1f, 0f, 0f, 1f))
		model.setIntercepts(Array(0f, 1f))
		// Scores are 5 against 2, 1 against 6, 3 against 3.5 and 2.5 against 4. Only row "0,3,2.5"
		// picks the wrong class, giving 3 of 4.
		val accuracy = printed(model.test(file("0,5,1", "1,1,5", "0,3,2.5", "1,2.5,3")))
		assertTrue(accuracy.contains("(3/4)"), accuracy)
		assertTrue(accuracy.contains("# true:           3\n"), accuracy)
		assertTrue(accuracy.contains("# false:          1\n"), accuracy)
	}

	@Test
	def rowsWithAnotherFeatureCountExit()
	{
		val model = sized()
		// A training row "0,1" is a label plus one feature.
		assertTrue(exitMessage(model.trainCPU(file("0,1"), 1, 0.5f, 0.9f, 1)).contains("Given file contains less features (1) than the features set by user (2)."))
		assertTrue(exitMessage(model.test(file("0,1,2,3"))).contains("Given file contains more features (3) than the features set by user (2)."))
		// A model row holds an intercept then the weights, so "0 1" has one feature.
		assertTrue(exitMessage(model.load(file("0 1", "0 1", "0 1"))).contains("Given file contains less features (1)"))
	}

	@Test
	def labelsOutsideTheClassesExit()
	{
		val model = sized()
		// With 3 classes, labels must lie in 0 to 2.
		assertTrue(exitMessage(model.trainCPU(file("3,1,1"), 1, 0.5f, 0.9f, 1)).contains("(3 - lables: 0 - 2). [Found label: 3]"))
		assertTrue(exitMessage(model.test(file("-1,1,1"))).contains("Label can't be negative."))
	}

	@Test
	def modelFilesWithAnotherClassCountExit()
	{
		val model = sized()
		// Each "0 1 2" row is one class, so its row count is checked against the 3 classes set.
		assertTrue(exitMessage(model.load(file("0 1 2", "0 1 2"))).contains("Given file contains less classes (2) than the classes set by user (3)."))
		assertTrue(exitMessage(model.load(file("0 1 2", "0 1 2", "0 1 2", "0 1 2"))).contains("Given file contains more classes (4) than the classes set by user (3)."))
	}

	@Test
	def sizesAboveTheMaximumExit()
	{
		// 11 classes exits, and only the end of its message is checked.
		assertTrue(exitMessage(newModel().setNumClasses(11)).contains("exceeding the max values!"))
		assertTrue(exitMessage(newModel().setNumFeatures(785)).contains("Number of features exceeding the max values!"))
	}
}

class JavaLogisticRegressionModelTest extends LogisticRegressionModelSuite {

	def newModel() = new jvml.LogisticRegressionModel
	/**
	 * The constructor takes the class count, then the feature count.
	 */
	def sized() = new jvml.LogisticRegressionModel(3, 2)

	@Test
	def constructorSizesAboveTheMaximumExit()
	{
		// The constructor exits for 785 features even with a valid class count.
		assertTrue(exitMessage(new jvml.LogisticRegressionModel(3, 785)).contains("NumFeatures or NumClasses exceeding the max values!"))
	}
}

class ScalaLogisticRegressionModelTest extends LogisticRegressionModelSuite {

	def newModel() = new svml.LogisticRegressionModel
	/**
	 * The Scala model is sized through its setters, classes first.
	 */
	def sized() =
	{
		val model = new svml.LogisticRegressionModel
		model.setNumClasses(3)
		model.setNumFeatures(2)
		model
	}
}
