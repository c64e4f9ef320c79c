/*
 * Clusters numeric feature vectors with k-means and keeps the centroids as one flat row-major
 * array, where centroid k, feature j sits at k * numFeatures + j. The train method reads a
 * comma-separated dataset into native buffers and runs the "centroids" accelerator kernel once per
 * iteration, while trainCPU does the same work on heap arrays through centroidsKernelSw. After
 * either kernel, each centroid becomes its cluster's feature sums divided by its member count.
 * load and save move centroids through a space-separated text file with one line per centroid, and
 * test assigns labelled rows to their nearest centroid and prints a cluster-by-class table.
 * setNumClusters and setNumFeatures reallocate the centroids, so they must come before load,
 * setCentroids or training, and every validation failure ends the process through System.exit.
 */
package org.zenrolix.vml.scala
import org.zenrolix.util.{ProgressBar, VineNI}
import java.nio.ByteOrder
import java.io._
import scala.io.Source

/**
 * Holds one centroid table and the two sizes that give its shape; every method indexes centroids
 * by numClusters and numFeatures, so the array must hold at least numClusters * numFeatures
 * values.
 */
class KMeansModel {

	/**
	 * Number of chunks train divides the examples into; the chunk size handed to the accelerator
	 * is n / WORK_GROUP.
	 */
	private val WORK_GROUP            = 4
	/**
	 * Upper bounds enforced by the setters; train also uses them as the fixed row strides of its
	 * native buffers.
	 */
	private val numClustersMax	= 14
	private val numFeaturesMax	= 784

	private var centroids: Array[Float] = null

	private var numClusters: Int = numClustersMax
	private var numFeatures: Int = numFeaturesMax

	// Sized for the maximum shape until a setter reallocates it.
	centroids = new Array[Float](numClustersMax * numFeaturesMax)
	// The NaN in slot 0 marks the centroids as unset; train and trainCPU test it with x != x,
	// which only NaN satisfies, and then seed the centroids from the data.
	centroids(0) = Float.NaN

	/**
	 * Assigns each of the first numExamples rows to its nearest centroid by squared Euclidean
	 * distance and accumulates into countsSums, whose rows have stride 1+numFeatures: slot 0 is
	 * the member count, and slots 1..numFeatures hold the feature sums. With 784 features, cluster
	 * 2's count is at 1570 and its sums at 1571..2354.
	 */
	private def centroidsKernelSw(data: Array[Float], countsSums: Array[Float], numExamples: Int)
	{
		var dist:Float = 0
		var minDistance:Float = 0
		var bestIndex:Int = 0

		// The accumulators are reused across iterations, so they are zeroed on every call.
		for(k <- 0 until numClusters)
			for(j <- 0 until 1+numFeatures)
				countsSums((k * (1+numFeatures)) + j) = 0
		for(i <- 0 until numExamples) {
			// Find nearest centroid
			minDistance = Float.PositiveInfinity
			bestIndex = -1
			for(k <- 0 until numClusters) {
				dist = 0.0f
				for(j <- 0 until numFeatures) {
					dist += ((data((i * numFeatures) + j) - centroids((k * numFeatures) + j))
						 * (data((i * numFeatures) + j) - centroids((k * numFeatures) + j)))
				}
				// The strict comparison sends a tie to the lower cluster index.
				if(dist < minDistance) {
					minDistance = dist
					bestIndex = k
				}
			}

			// Update size and temp centroid of the destination cluster
			countsSums(bestIndex * (1+numFeatures)) += 1
			// The +1 skips the count slot at the start of the row.
			for(j <- 0 until numFeatures)
				countsSums((bestIndex * (1+numFeatures)) + j + 1) += data((i * numFeatures) + j)
		}
	}

	/**
	 * Only an exact field count passes; a shortfall or surplus both exit. A 785-field test line
	 * with mode 1 counts as 784 features.
	 */
	private def checkFeatures(elements: Array[String], mode: Int)
	{
		// mode is the count of leading non-feature columns: 0 for training and model files, 1 for
		// the labelled test file.
		if(elements.length-mode < numFeatures) {
			System.err.println("Given file contains less features (" + (elements.length-mode) + ") than the features set by user " +
						"(" + numFeatures + ").")
			System.err.println("Please set the right number of features and try again.")
			System.exit(1)
		}
		if(elements.length-mode > numFeatures) {
			System.err.println("Given file contains more features (" + (elements.length-mode) + ") than the features set by user " +
						"(" + numFeatures + ").")
			System.err.println("Please set the right number of features and try again.")
			System.exit(1)
		}
	}

	/**
	 * Accepts labels 0..numClasses-1 only, so label 10 with numClasses 10 exits.
	 */
	private def checkLabel(label: Int, numClasses: Int)
	{
		if(label > (numClasses-1)) {
			System.err.println("Given file contains more classes than the classes set by user " +
						"(" + numClasses + " - lables: 0 - " + (numClasses-1) + "). [Found label: " + label + "]")
			System.err.println("Exiting!")
			System.exit(1)
		}
		if(label < 0) {
			System.err.println("Label can't be negative.")
			System.err.println("Exiting!")
			System.exit(1)
		}
	}

	/**
	 * Both branches exit, so callers reach it only after finding a mismatch; the argument just
	 * picks the "less" or "more" message.
	 */
	private def errorClusters(numClusters: Int)
	{
		if(numClusters < this.numClusters) {
			System.err.println("Given file contains less clusters (" + (numClusters) + ") than the clusters set by user " +
						"(" + this.numClusters + ").")
			System.err.println("Please set the right number of clusters and try again.")
			System.exit(1)
		}
		else {
			System.err.println("Given file contains more clusters (" + (numClusters) + ") than the clusters set by user " +
						"(" + this.numClusters + ").")
			System.err.println("Please set the right number of clusters and try again.")
			System.exit(1)
		}

	}

	/**
	 * Returns the live array, so writes through it change the model.
	 */
	def getCentroids()	= centroids
	def getNumClusters()	= numClusters
	def getNumFeatures()	= numFeatures

	/**
	 * Expects exactly numClusters lines of numFeatures space-separated floats and fills centroid k
	 * from line k.
	 */
	def load(filename: String)
	{
		var reader: Source = null
		var elements:Array[String] = null
		var k: Int = 0

		println("Loading model from file: " + filename)

		try {
			reader = Source.fromFile(filename)

			for(line <- reader.getLines) {

				elements = line.split(" ")
				checkFeatures(elements, 0)
				// Check if file contains more clusters than the user setted
				if(k == numClusters) {
					for(line <- reader.getLines) {
						k += 1
					}
					errorClusters(k + 1)
				}

				for(i <- 0 until numFeatures)
					centroids((k * numFeatures) + i) = elements(i).trim.toFloat

				k += 1
			}
			// Just to be sure that model file has the right number of clusters
			if(k != numClusters) {
				// A file with fewer lines than numClusters stops here with the count it read.
				errorClusters(k)
			}

		} catch {
			// An open or read failure prints the trace and exits, so the caller never gets a
			// half-filled model back.
			case e @ (_ : FileNotFoundException | _ : IOException) => e.printStackTrace
					System.exit(1)
		} finally {
			try {
				if(reader != null)
					reader.close
			} catch {
				case ex: IOException => 
						System.err.println("Can't close built model file.")
						ex.printStackTrace
						System.exit(1)
			}
		}
		println("Model loaded successfully!")
		println("")
	}

	/**
	 * Returns the index of the nearest centroid, with the same distance and tie rule as
	 * centroidsKernelSw.
	 */
	private def predict(features: Array[Float]) :Int =
	{
		var bestIndex:Int = -1
		var minDistance: Float = Float.PositiveInfinity
		var dif: Float = 0
		var dist:Float = 0

		// Find nearest centroid
		for(k <- 0 until numClusters) {
			dist = 0
			for(i <- 0 until numFeatures) {
				dif = features(i) - centroids((k * numFeatures) + i)
				dist +=  dif * dif
			}
			if(dist < minDistance) {
				minDistance = dist
				bestIndex = k
			}
		}
		bestIndex
	}

	/**
	 * Each line is a label followed by numFeatures comma-separated values; model(cluster)(label)
	 * counts how many examples of each label land in each cluster.
	 */
	def test(filename: String, numClasses: Int)
	{
		var reader: Source = null
		var elements:Array[String] = null
		var label: Int = 0
		// Reused for every line and fully overwritten, because checkFeatures enforces the exact
		// feature count.
		val example = new Array[Float](numFeatures)

		val model = Array.ofDim[Int](numClusters, numClasses)

		println("    * KMeans Testing *")

		for(i <- 0 until numClusters)
			for(j <- 0 until numClasses)
				model(i)(j) = 0

		try {

			reader = Source.fromFile(filename)

			for(line <- reader.getLines) {
				// Example label
				elements = line.split(",")
				checkFeatures(elements, 1)
				label = elements(0).trim.toInt
				checkLabel(label, numClasses)
				// Example features (pixels)
				for(i <- 0 until numFeatures)
					example(i) = elements(i+1).trim.toFloat
				// Predict the example based on the built model
				// (Find the nearest centroid)
				val prediction = predict(example)

				// Mark the model
				model(prediction)(label) += 1
			}

		}  catch {
			case e @ (_ : FileNotFoundException | _ : IOException) => e.printStackTrace
					System.exit(1)
		} finally {
			try {
				if(reader != null)
					reader.close
			} catch {
				case ex: IOException => 
						System.err.println("Can't close test file.")
						ex.printStackTrace
						System.exit(1)
			}
		}

		// The header goes out once, before the row for cluster 0; the columns are left-aligned and
		// three wide.
		for(i <- 0 until numClusters) {
			if(i == 0) {
				print("Class:      ")
				for(j <-  0 until numClasses)
					printf("%-3d ", j)
				printf("\n")
			}
			printf("Cluster %-2d| ", i)
			for(j <- 0 until numClasses)
				printf("%-3d ", model(i)(j))
			println
		}
		println
	}

	/**
	 * Copies the data and centroids into native buffers with a numFeaturesMax row stride, runs
	 * numIterations kernel passes, recomputes the centroids after each pass, and then copies the
	 * results back into centroids compacted to the numFeatures stride.
	 */
	def train(filename: String, numExamples: Int, numIterations: Int)
	{
		var reader: Source = null
		var elements:Array[String] = null
		var n: Int = 0
		// Integer division, so 1002 examples read give a chunk size of 250.
		var chunkSize: Int = numExamples/WORK_GROUP
		// Buffer sizes are in bytes (4 per float), and rows use the numFeaturesMax stride whatever
		// numFeatures is. For 60000 examples this is 60000*784*4 = 188,160,000 bytes.
		val dataSize = numExamples.toLong * numFeaturesMax * 4
		// These sizes also use the maximum shape, whatever the current numClusters and numFeatures
		// are.
		val centroidsSize = numClustersMax * numFeaturesMax * 4
		val countsSumsSize = numClustersMax * (1 + numFeaturesMax) * 4

		// Native byte order makes putFloat and getFloat use the platform's own float layout.
		val dataBuf = (new VineNI()).INallignedMalloc(dataSize)
			.order(ByteOrder.nativeOrder())
		val centroidsBuf = (new VineNI()).INallignedMalloc(centroidsSize)
			.order(ByteOrder.nativeOrder())
		val countsSumsBuf = (new VineNI()).INallignedMalloc(countsSumsSize)
			.order(ByteOrder.nativeOrder())

		println("Opening dataset: " + filename)

		try {
			reader = Source.fromFile(filename)

			for(line <- reader.getLines) {
				// Lines after numExamples are still iterated but ignored, so n ends as the smaller
				// of the line count and numExamples.
				if(n < numExamples) {

					elements = line.split(",")
					// Only the first line's field count is checked.
					if(n == 0) {
						checkFeatures(elements, 0)
					}

					for(i <- 0 until numFeatures)
						// Byte offset of row n, feature i; row 2, feature 5 is at (2*784 + 5) * 4
						// = 6292.
						dataBuf.putFloat((((n * numFeaturesMax) + i) * 4), elements(i).trim.toFloat)

					n += 1
				}
			}

		}  catch {
			case e @ (_ : FileNotFoundException | _ : IOException) => e.printStackTrace
					System.exit(1)
		} finally {
			try {
				if(reader != null)
					reader.close
			} catch {
				case ex: IOException => 
						System.err.println("Didn't closed.")
						ex.printStackTrace
						System.exit(1)
			}
		}

		println("Read the entire dataset!")
		println
		// Recomputed from the rows actually read.
		chunkSize = n/WORK_GROUP

		// NaN in the first slot marks centroids that were never set
		if(centroids(0) != centroids(0)) {
			// Centroid k is seeded from example numClusters + k, so 14 clusters use examples
			// 14..27, and the dataset needs at least 2 * numClusters rows.
			for(k <- 0 until numClusters)
				for(j <- 0 until numFeatures)
					centroidsBuf.putFloat(((k * numFeaturesMax) + j) * 4,
							dataBuf.getFloat((((numClusters+k) * numFeaturesMax) + j) * 4))
		} else {
			// Otherwise the existing centroids are copied, restrided from numFeatures to
			// numFeaturesMax.
			for(k <- 0 until numClusters)
				for(j <- 0 until numFeatures)
					centroidsBuf.putFloat(((k * numFeaturesMax) + j) * 4,
								centroids((k * numFeatures) + j))
		}

		println("Building KMeans model...")
		println("***************************************************************")

		// The handle returned here is passed to every acceleratorRun and to acceleratorEnd.
		val world = new VineNI().acceleratorInit("centroids", dataBuf, chunkSize)
		val progress = new ProgressBar
		val startTime = System.nanoTime

		for(i <- 0 until numIterations) {
                        progress.step(i+1, numIterations)
			// The loop below reads countsSumsBuf laid out like countsSums in centroidsKernelSw,
			// but with a row stride of 1 + numFeaturesMax.
			new VineNI().acceleratorRun("centroids", world, centroidsBuf, countsSumsBuf, chunkSize)
			for(k <- 0 until numClusters) {
				// This runs over all numFeaturesMax columns, dividing each sum by the count at
				// byte offset k * (1 + numFeaturesMax) * 4.
				for(j <- 0 until numFeaturesMax) {
					centroidsBuf.putFloat(((k * numFeaturesMax) + j) * 4,
								countsSumsBuf
								.getFloat((k * (1 + numFeaturesMax) + (j + 1)) * 4)
								/ countsSumsBuf
								.getFloat((k * (1 + numFeaturesMax) * 4))
								)
	                        }
			}
		}

		progress.end

                new VineNI().acceleratorEnd("centroids", world)

                val elapsedTime = System.nanoTime - startTime

		// Compacts the result back from the numFeaturesMax stride to the numFeatures stride.
		for(i <- 0 until numClusters)
			for(j <- 0 until numFeatures)
				centroids((i * numFeatures) + j) =
					centroidsBuf.getFloat(((i * numFeaturesMax) + j) * 4)

		println("***************************************************************")
		println("Model successfully built!")
		println
		printf("Time running Centroids Kernel: %.3f sec" +
			"\n", elapsedTime.toFloat/1000000000)

		(new VineNI).INfree(dataBuf)
		(new VineNI).INfree(centroidsBuf)
		(new VineNI).INfree(countsSumsBuf)
	}

	// KMeans training using CPU
	def trainCPU(filename: String, numExamples: Int, numIterations: Int)
	{
		var reader: Source = null
		var elements:Array[String] = null
		var n: Int = 0
		// Rows not filled because the file is short stay 0.0 and are not clustered.
		var data = new Array[Float](numExamples*numFeatures)
		// Sized for the current shape, one count slot plus numFeatures sums per cluster.
		var countsSums = new Array[Float](numClusters * (1 + numFeatures))

		println("Opening dataset: " + filename)

		try {
			reader = Source.fromFile(filename)
			for(line <- reader.getLines) {
				if(n < numExamples) {

					elements = line.split(",")
					if(n == 0) {
						checkFeatures(elements, 0)
					}
					for(i <- 0 until numFeatures)
						data((n * numFeatures) + i) = elements(i).trim.toFloat

					n += 1
				}
			}

		}  catch {
			case e @ (_ : FileNotFoundException | _ : IOException) => e.printStackTrace
					System.exit(1)
		} finally {
			try {
				if(reader != null)
					reader.close
			} catch {
				case ex: IOException => 
						System.err.println("Didn't closed.")
						ex.printStackTrace
						System.exit(1)
			}
		}

		println("Read the entire dataset!")
		println
		println("Building KMeans model using CPU...")

		// Unset centroids (NaN marker) are taken from the dataset examples
		if(centroids(0) != centroids(0))
			// As in train, centroid k copies example numClusters + k.
			for(k <- 0 until numClusters)
				for(j <- 0 until numFeatures)
					centroids((k * numFeatures) + j) = data(((numClusters+k) * numFeatures) + j)

		val progress = new ProgressBar
		val startTime = System.nanoTime

		for(i <- 0 until numIterations) {
			progress.step(i+1, numIterations)
			// Each pass reassigns all n rows against the centroids produced by the previous pass.
			centroidsKernelSw(data, countsSums, n)
			// Each new centroid is its cluster's feature sums divided by its member count.
			for(k <- 0 until numClusters)
				for(j <- 0 until numFeatures)
					centroids((k * numFeatures) + j) =
						(countsSums((k * (1 + numFeatures)) + j + 1)
						/ countsSums((k * (1 + numFeatures))))
		}

		progress.end

		val elapsedTime = System.nanoTime - startTime

		println("Model successfully built!")
		println
		printf("Time running Centroids Kernel in CPU: %.3f sec" +
			"\n", elapsedTime.toFloat/1000000000)
	}

	/**
	 * Overwrites the file with numClusters lines in Float.toString form, the same format load
	 * parses back with toFloat.
	 */
	def save(filename: String)
	{
		var out: BufferedWriter = null

		println("Saving model to file: " + filename)
		try {
			val fstream = new FileWriter(filename, false)
			out = new BufferedWriter(fstream)

			for(k <- 0 until numClusters) {
				out.write(centroids(k * numFeatures).toString)
				for(j <- 1 until numFeatures)
					out.write(" " + centroids((k * numFeatures)+j).toString)
				out.write("\n")
			}
		} catch {
			case e: IOException =>
				System.err.println("Error: " + e.getMessage)
				System.exit(1)
		} finally {
			try {
				if(out != null)
					out.close
			} catch {
				case ex: IOException => 
						System.err.println("Can't close out file.")
						System.exit(1)
			}
		 }
		println("Model saved successfully!")
		println
	}

	/**
	 * Copies the leading numClusters * numFeatures values; the source's first value replaces the
	 * NaN marker, so a later train starts from these centroids.
	 */
	def setCentroids(centroids: Array[Float])
	{
		for(i <- 0 until numClusters)
			for(j <- 0 until numFeatures)
				this.centroids((i * numFeatures)+j) = centroids((i * numFeatures)+j)
	}

	/**
	 * Rejects only values above numClustersMax, and the fresh array discards any loaded or trained
	 * centroids and marks them unset again.
	 */
	def setNumClusters(numClusters: Int)
	{
		if(numClusters > numClustersMax) {
			System.err.println("Setting number of clusters failed. " +
						"Number of clusters exceeding the max values!")
			System.exit(1)
		}
		this.numClusters = numClusters
		centroids = null
		centroids = new Array[Float](this.numClusters * numFeatures)
		centroids(0) = Float.NaN
	}

	/**
	 * Like setNumClusters, this reallocates the centroids for the new shape and clears any
	 * existing values.
	 */
	def setNumFeatures(numFeatures: Int)
	{
		if(numFeatures > numFeaturesMax) {
			System.err.println("Setting number of features failed. " +
						"Number of features exceeding the max values!")
			System.exit(1)
		}
		this.numFeatures = numFeatures
		centroids = null
		centroids = new Array[Float](numClusters * this.numFeatures)
		centroids(0) = Float.NaN
	}

}
