/*
 * Runs one set of checks against both the Java and the Scala KMeansModel by calling them through a
 * structural type. Each concrete class supplies newModel, which returns an unsized model, and
 * sized, which returns one with 2 clusters and 2 features. All model output goes through printed,
 * so it is captured rather than shown. Error cases go through exitMessage, which asserts exit
 * status 1 and returns the printed message. Calls on the structural type are made by reflection,
 * so the reflectiveCalls import is needed.
 */
package org.zenrolix.vml.test

import scala.language.reflectiveCalls

import org.junit.jupiter.api.Assertions.{assertArrayEquals, assertTrue}
import org.junit.jupiter.api.Test
import org.zenrolix.vml.{java => jvml, scala => svml}

/** The jobs of both KMeansModel classes, through the members they share. */
abstract class KMeansModelSuite extends ModelSuite {

	/**
	 * Both model classes must conform to this structurally, or the overriding newModel and sized
	 * will not compile.
	 */
	type KMeans = {
		def setNumClusters(numClusters: Int): Unit
		def setNumFeatures(numFeatures: Int): Unit
		def setCentroids(centroids: Array[Float]): Unit
		def getCentroids(): Array[Float]
		def trainCPU(filename: String, numExamples: Int, numIterations: Int): Unit
		def train(filename: String, numExamples: Int, numIterations: Int): Unit
		def save(filename: String): Unit
		def load(filename: String): Unit
		def test(filename: String, numClasses: Int): Unit
	}

	def newModel(): KMeans
	/** A model of 2 clusters and 2 features. */
	def sized(): KMeans

	// Two clusters around (10,10) and (20,20); rows 2 and 3 seed them.
	def training = file("9,10", "19,20", "11,10", "21,20", "10,9", "20,19", "10,11", "20,21")

	/**
	 * The lambda gets the sized model and the path of the shared training file; only the resulting
	 * centroids are returned.
	 */
	def trained(train: (KMeans, String) => Unit): Array[Float] =
	{
		val model = sized()
		printed(train(model, training))
		model.getCentroids()
	}

	@Test
	def trainCPUGivesTheClusterMeans()
	{
		// The first cluster's rows (9,10), (11,10), (10,9) and (10,11) average to exactly (10,10),
		// and the second's average to (20,20).
		assertArrayEquals(Array(10f, 10f, 20f, 20f), trained(_.trainCPU(_, 8, 3)))
		// A count above the file's rows clusters the rows alone.
		assertArrayEquals(Array(10f, 10f, 20f, 20f), trained(_.trainCPU(_, 20, 3)))
	}

	@Test
	def trainOnTheAcceleratorGivesTheCPUModel()
	{
		// Accelerator results are compared within 1e-5, not exactly.
		assertArrayEquals(trained(_.trainCPU(_, 8, 3)), trained(_.train(_, 8, 3)), 1e-5f)
		// All 14 clusters at (10,10) .. (140,10); a count above the file's rows clusters the rows alone.
		val model = newModel()
		model.setNumClusters(14)
		model.setNumFeatures(2)
		// Row i gets x = 10 * (i % 14 + 1), so rows 14 to 27 repeat rows 0 to 13. Each cluster
		// therefore holds two identical points, and one iteration already reaches them.
		printed(model.train(file((0 until 28).map(i => s"${10 * (i % 14 + 1)},10"): _*), 40, 1))
		assertArrayEquals((1 to 14).flatMap(i => Seq(10f * i, 10f)).toArray, model.getCentroids())
	}

	@Test
	def saveThenLoadGivesTheSameCentroids()
	{
		val model = sized()
		// Fractional, negative and tiny values check that the text round trip keeps each float.
		model.setCentroids(Array(0.1f, -2.5f, 1e-3f, 7f))
		val loaded = sized()
		printed {
			model.save(path("model.txt"))
			loaded.load(path("model.txt"))
		}
		assertArrayEquals(model.getCentroids(), loaded.getCentroids())
	}

	@Test
	def testPrintsClustersByClassForCentroidsSetByTheCaller()
	{
		val model = newModel()
		model.setNumClusters(2)
		model.setNumFeatures(2)
		model.setCentroids(Array(10f, 10f, 20f, 20f))
		// Rows are label, then features. (14,14) is 32 from (10,10) and 72 from (20,20), so this
		// class 1 row lands in cluster 0 next to the two class 0 rows.
		val table = printed(model.test(file("0,9,9", "0,12,12", "1,19,19", "1,14,14"), 2))
		assertTrue(table.contains("Cluster 0 | 2   1   \n"), table)
		assertTrue(table.contains("Cluster 1 | 0   1   \n"), table)
	}

	@Test
	def setCentroidsSeedsTrainingInsteadOfTheData()
	{
		val model = sized()
		// The centroids are given in reverse order, and training keeps that order instead of
		// reseeding from the rows.
		model.setCentroids(Array(20f, 20f, 10f, 10f))
		printed(model.trainCPU(training, 8, 3))
		assertArrayEquals(Array(20f, 20f, 10f, 10f), model.getCentroids())
	}

	@Test
	def rowsWithAnotherFeatureCountExit()
	{
		val model = sized()
		// Training rows carry no label, so "1,2,3" has three features. Test rows start with a
		// label, so "0,5" has one. Model files separate values with spaces.
		assertTrue(exitMessage(model.trainCPU(file("1,2,3"), 1, 1)).contains("Given file contains more features (3) than the features set by user (2)."))
		assertTrue(exitMessage(model.test(file("0,5"), 2)).contains("Given file contains less features (1) than the features set by user (2)."))
		assertTrue(exitMessage(model.load(file("1 2 3", "4 5 6"))).contains("Given file contains more features (3)"))
	}

	@Test
	def labelsOutsideTheClassesExit()
	{
		val model = sized()
		assertTrue(exitMessage(model.test(file("2,1,1"), 2)).contains("(2 - lables: 0 - 1). [Found label: 2]"))
		assertTrue(exitMessage(model.test(file("-1,1,1"), 2)).contains("Label can't be negative."))
	}

	@Test
	def modelFilesWithAnotherClusterCountExit()
	{
		val model = sized()
		// A model file has one row per cluster, so its row count is its cluster count.
		assertTrue(exitMessage(model.load(file("1 2"))).contains("Given file contains less clusters (1) than the clusters set by user (2)."))
		assertTrue(exitMessage(model.load(file("1 2", "3 4", "5 6", "7 8"))).contains("Given file contains more clusters (4) than the clusters set by user (2)."))
	}

	@Test
	def sizesAboveTheMaximumExit()
	{
		// 15 is one above the 14 clusters that the accelerator check trains.
		assertTrue(exitMessage(newModel().setNumClusters(15)).contains("Number of clusters exceeding the max values!"))
		assertTrue(exitMessage(newModel().setNumFeatures(785)).contains("Number of features exceeding the max values!"))
	}
}

class JavaKMeansModelTest extends KMeansModelSuite {

	def newModel() = new jvml.KMeansModel
	/**
	 * The Java class takes the cluster and feature counts in its constructor.
	 */
	def sized() = new jvml.KMeansModel(2, 2)

	@Test
	def constructorSizesAboveTheMaximumExit()
	{
		// The size check also runs in the constructor, here for 15 clusters.
		assertTrue(exitMessage(new jvml.KMeansModel(15, 2)).contains("NumFeatures or NumClusters exceeding the max values!"))
	}
}

class ScalaKMeansModelTest extends KMeansModelSuite {

	def newModel() = new svml.KMeansModel
	/**
	 * The Scala model is sized through its setters, clusters first.
	 */
	def sized() =
	{
		val model = new svml.KMeansModel
		model.setNumClusters(2)
		model.setNumFeatures(2)
		model
	}
}
