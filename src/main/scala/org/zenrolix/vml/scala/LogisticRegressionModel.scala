/*
 * Multi-class logistic regression with one sigmoid score per class, a flat weight array indexed
 * k*numFeatures+j, and a separate intercept array. load and save use a space-separated text format
 * with one row per class: the intercept, then the weights. train and trainCPU read comma-separated
 * rows (label first, then features) and run momentum gradient descent. train packs the data into
 * native buffers and gets each iteration's gradients from the VineNI accelerator; trainCPU
 * computes them on the heap with gradientsKernelSw. test scores each row and predicts the class
 * with the highest score. Bad input ends the process through System.exit. setNumClasses and
 * setNumFeatures reallocate and zero the weights, so call them before load or setWeights.
 */
package org.zenrolix.vml.scala

import java.lang.Math.exp
import org.zenrolix.util.VineNI
import org.zenrolix.util.ProgressBar
import java.nio._

/** 
  * Define a Logistic Regression multi-class classification model 
  * and provide training and testing functionalities
  */
class LogisticRegressionModel {

    // ---- work group to run the logistic regression Kernel
    private val WORK_GROUP = 4
    // ---- max number of classes/labels and features
    private val numClassesMax  = 10
    /**
     * Besides capping numFeatures, this fixes the row stride (1+numFeaturesMax) of the native
     * buffers in train, whatever numFeatures is.
     */
    private val numFeaturesMax = 784
    // ---- weights and intercepts
    private var weights: Array[Float] = null
    private var intercepts: Array[Float] = null
    // ---- actual classes and features
    private var numClasses = numClassesMax;  
    private var numFeatures = numFeaturesMax;

    // ---- allocate memory for the weights and intercepts according to numClassesMax
    numClasses = numClassesMax;
    // With the defaults, numClasses*numFeatures equals the max product, so these arrays already
    // have the exact size the index math expects.
    numFeatures = numFeaturesMax;
    weights = new Array[Float](numClassesMax*numFeaturesMax)
    intercepts = new Array[Float](numClassesMax)

    /**
     * A row must hold exactly one leading value (a label, or an intercept in model files) plus
     * numFeatures values. For example, numFeatures 784 requires 785 elements, and anything else
     * exits.
     */
    private def checkFeatures(elements: Array[String]) {
        if (elements.size < numFeatures+1) {
            System.err.println ("Given file contains less features (" + (elements.size-1) + ") than the features set by user (" + numFeatures + ").")
            System.err.println ("Please set the right number of features and try again.")
            System.exit(1)
        }
        if (elements.size > numFeatures+1) {
            System.err.println ("Given file contains more features (" + (elements.size-1) + ") than the features set by user (" + numFeatures + ").")
            System.err.println ("Please set the right number of features and try again.")
            System.exit(1)
        }
    }

    /**
     * Accepts labels 0 to numClasses-1 only. With 10 classes, a label of 10 or -1 exits.
     */
    private def checkLabel(label: Int) {
        if (label > numClasses-1) {
            System.err.println ("Given file contains more classes than the classes set by user (" + numClasses + " - lables: 0 - " + (numClasses - 1) + "). [Found label: " + label + "]")
            System.err.println ("Exiting!")
            System.exit(1)
        }
        if (label < 0){
            System.err.println ("Label can't be negative.")
            System.err.println ("Exiting!")
            System.exit(1)
        }
    }

    /**
     * Always exits, and only the message varies. A count equal to this.numClasses takes the "more"
     * branch, which is how load reports a file with extra rows.
     */
    private def errorClasses(numClasses: Int) {
        if (numClasses < this.numClasses) {
            System.err.println ("Given file contains less classes (" + numClasses + ") than the classes set by user (" + this.numClasses + ").")
            System.err.println ("Please set the right number of classes and try again.")
            System.exit(1)
        }
        else {
            System.err.println ("Given file contains more classes (" + numClasses + ") than the classes set by user (" + this.numClasses + ").")
            System.err.println ("Please set the right number of classes and try again.")
            System.exit(1)
        }
    }

    /** Return model's intercepts. */
    def getIntercepts(): Array[Float] = intercepts
    /** Return model's weights. */  
    def getWeights(): Array[Float] = weights
    /** Return model's number of classes. */  
    def getNumClasses(): Int = numClasses
    /** Return model's number of features. */  
    def getNumFeatures(): Int = numFeatures

    /**
     * Rows in data have stride 1+numFeatures, with the label at offset 0. gradients uses the same
     * stride per class, with slot 0 for the intercept gradient. For each example and class, the
     * error is sigmoid(dot) minus 1 when the label is k, and minus nothing otherwise. These errors
     * are summed over examples without averaging, because trainCPU divides by n.
     */
    private def gradientsKernelSw (data: Array[Float], gradients: Array[Float], numExamples: Int) {

        // ---- init gradients ----
        for (k <- 0 until numClasses)
            for (j <- 0 until 1+numFeatures)
                gradients(k*(1+numFeatures)+j) = 0

        for (i <- 0 until numExamples) {
          for (k <- 0 until numClasses) {
            var dot = intercepts(k)
            for (j <- 0 until numFeatures) 
              dot += weights(k*numFeatures+j)*data(i*(1+numFeatures)+j+1)
            // For example, a dot of 0 gives 0.5. If the label is k the error becomes -0.5,
            // otherwise it stays 0.5.
            var dif = (1.0/(1.0+exp(-dot))).toFloat
            // The label is stored as a float and compared with the Int k, which is exact for small
            // class numbers.
            if (data(i*(1+numFeatures))==k)
              dif -= 1
            gradients(k*(1+numFeatures)) += dif

            // Feature j of a row sits at offset j, because offset 0 holds the label. That is why
            // this loop starts at 1.
            for (j <- 1 until 1+numFeatures)
              gradients(k*(1+numFeatures)+j) += dif * data(i*(1+numFeatures)+j)
          }
        }

    }

    /** Load a Logistic Regression model */
    def load (filename: String) {

        println ("Loading model from file: " + filename)

        // k counts the class rows stored so far and is also the row index into intercepts.
        var k = 0
        var reader: io.Source = null
        var elements: Array[String] = null

        try {
            reader = io.Source.fromFile(filename)
            for (line <- reader.getLines) {
                // Model files are space-separated, unlike the comma-separated data files.
                // checkFeatures applies because the intercept takes the label's place.
                elements = line.split(" ");
                checkFeatures(elements)
                // Once numClasses rows are stored, the rest of the lines are counted on the same
                // iterator and the process exits. For example, with 10 classes and 12 lines, the
                // 11th line sees k=10, one more line makes k=11, and errorClasses receives 12.
                if (k == numClasses) {
                    for (line <- reader.getLines) 
                        k+=1
                    errorClasses(k + 1)
                }
                intercepts(k) = elements(0).trim.toFloat
                for (i <- 1 until numFeatures+1)
                    weights(k*numFeatures+(i-1)) = elements(i).trim.toFloat
                k+=1;
            }
            // Reached only when the loop ended normally. A shorter file exits here with its row
            // count.
            if (k != numClasses)
                errorClasses(k)
        }
        catch {
            // Number parsing errors from toFloat are NumberFormatException, which this case list
            // does not match, so they propagate out of load.
            case ex @ (_ : java.io.FileNotFoundException | _ : java.io.IOException) => {
            ex.printStackTrace()
            System.exit(1)
            }
        }
        finally {
            try {if (reader != null) {reader.close}} 
            catch {
                case ex : java.io.IOException => {
                    System.err.println ("Can't close built model file.")
                    ex.printStackTrace()
                    System.exit(1)
                }
            }
        }

        println ("Model loaded successfully!")
        println ("")
      
    }
    
    /**
     * Picks the class with the largest sigmoid, which is the same choice as the largest dot
     * because sigmoid is increasing. Strict > keeps the earliest class on ties. Since sigmoid is
     * at least 0 and prob starts at -1, class 0 sets the first candidate.
     */
    private def predict (features: Array[Float]): Int = {

        var prob = -1f
        var prediction = -1

        for (k <- 0 until numClasses) {
            var dot = intercepts(k)
            for (j <- 0 until numFeatures)
                dot += features(j)*weights(k*numFeatures+j)
            val p = (1.0/(1.0+exp(-dot))).toFloat
            if (p > prob) {
                    prob = p
                    prediction = k
            }
        }
        return prediction

    }

    /** Test a Logistic Regression model */
    def test (filename: String) {

        println ("    * LogisticRegression Testing *")

        // One buffer is reused for every row, and each row overwrites all numFeatures slots.
        var example: Array[Float] = new Array[Float](numFeatures)
        var elements: Array[String] = null
        var tr, fls = 0

        var reader: io.Source = null

        try {
            reader = io.Source.fromFile(filename)
            for (line <- reader.getLines) {
                // Test files use the comma-separated data format, with the label first.
                elements = line.split(",");
                checkFeatures(elements)
                val label = elements(0).trim.toInt
                checkLabel(label)
                for (i <- 1 until 1+numFeatures)
                    example(i-1) = elements(i).trim.toFloat
                val prediction = predict(example)
                if (prediction == label)
                    tr += 1
                else
                    fls += 1
            }
        }
        catch {
            case ex @ (_ : java.io.FileNotFoundException | _ : java.io.IOException) => {
            ex.printStackTrace()
            System.exit(1)
            }
        }
        finally {
            try {if (reader != null) {reader.close}} 
            catch {
                case ex : java.io.IOException => {
                    System.err.println ("Can't close test file.")
                    ex.printStackTrace()
                    System.exit(1)
                }
            }
        }

        // Accuracy is computed in float. An empty file makes it 0/0, which prints NaN with the
        // counts 0/0.
        printf ("     # accuracy:       \u001b[1;37m%.1f%%\u001b[0m (%d/%d)\n", (100f*tr)/(tr+fls), tr, tr+fls)
        println ("     # true:           " + tr)
        println ("     # false:          " + fls)
        println 

    }

    /** Train a Logistic Regression model */
    def train (filename: String, numExamples: Int, alpha: Float, gamma: Float, numIterations: Int) {
      
        // n counts the rows actually stored. It can be below numExamples if the file is shorter.
        var n = 0

        // Integer division, e.g. 1002 examples read give chunks of 250.
        var chunkSize = (numExamples/WORK_GROUP)

        // ---- allocate memory for training ----
        val data_size = numExamples.toLong*(1+numFeaturesMax)*4  // size of training data (4 -> floats)
        // Sized for the maximum classes and features at stride 1+numFeaturesMax. weights_buf and
        // gradients share this layout, with the intercept at slot 0 of each class.
        val weights_size = numClassesMax*(1+numFeaturesMax)*4  // size of weights and gradients (4 -> floats)

        var data = new VineNI().INallignedMalloc(data_size).order(ByteOrder.nativeOrder())
        var weights_buf = new VineNI().INallignedMalloc(weights_size).order(ByteOrder.nativeOrder())
        var gradients = new VineNI().INallignedMalloc(weights_size).order(ByteOrder.nativeOrder())

        // velocity lives on the heap with the compact stride 1+numFeatures, not the buffer stride,
        // so the update indexes the two differently.
        var velocity: Array[Float] = Array.fill[Float](numClasses*(1+numFeatures))(0)

        println ("Opening dataset: " + filename)

        var reader: io.Source = null
        var elements: Array[String] = null

        try {
            reader = io.Source.fromFile(filename)
            val convert = new Converter()

            for (line <- reader.getLines) {
                // Lines past numExamples are still iterated but ignored.
                if (n < numExamples) {
                    elements = line.split(",")
                    // Only the first row's width is validated.
                    if (n == 0) checkFeatures(elements)
                    checkLabel(elements(0).trim.toInt)
                    // the label is stored as the raw bits of an int inside a float slot
                    convert.asInt.set(elements(0).trim.toInt)
                    // The label goes at row offset 0 and the features at offsets 1..numFeatures.
                    data.putFloat(n*(1+numFeaturesMax)*4, convert.asFloat.get())
                    for (i <- 1 until 1+numFeatures) 
                        data.putFloat((n*(1+numFeaturesMax)+i)*4, elements(i).trim.toFloat)
                    n+=1
                }
            }
        }
        catch {
            case ex @ (_ : java.io.FileNotFoundException | _ : java.io.IOException) => {
            ex.printStackTrace()
            System.exit(1)
            }
        }
        finally {
            try {if (reader != null) {reader.close}} 
            catch {
                case ex : java.io.IOException => {
                    System.err.println ("Didn't closed.")
                    ex.printStackTrace()
                    System.exit(1)
                }
            }
        }

        println ("Read the entire dataset!")
        println ()
        // Recomputed from the rows actually read. For example, 1002 rows give chunks of 250.
        chunkSize = n/WORK_GROUP
     
        // ---- copy model params to buffers ----
        for (i <- 0 until numClasses)
            for (j <- 0 until numFeatures)
                weights_buf.putFloat((i*(1+numFeaturesMax)+(j+1))*4, weights(i*numFeatures+j))
        for (i <- 0 until numClasses)
            weights_buf.putFloat(i*(1+numFeaturesMax)*4, intercepts(i))

        println("Building Logistic Regression model...")
        println("***************************************************************")
      
        // Init receives the data buffer and chunk size once, before the loop. The returned world
        // is then passed to every run and finally to acceleratorEnd.
        val world = new VineNI().acceleratorInit("gradients", data, chunkSize)

        val progress = new ProgressBar
        val startTime = System.nanoTime

        for (i <- 0 until numIterations) {

            progress.step(i + 1, numIterations)

            // Each run fills gradients from the current weights_buf. The update below reads that
            // buffer before the next run overwrites it.
            new VineNI().acceleratorRun("gradients", world, weights_buf, gradients, chunkSize)

            // weights update (velocity is initially set to 0)
            for (k <- 0 until numClasses) {
                // j=0 covers the intercept and j>=1 the weights, so one loop updates both. This
                // works because the buffer interleaves them.
                for (j <- 0 until 1+numFeatures) {
                    // Momentum step: v = gamma*v + alpha/n*g, then w -= v. Dividing by the n
                    // examples read turns the summed gradient into a mean. With gamma 0.9, alpha 1,
                    // 100 examples, v 0 and g 5, v becomes 0.05.
                    velocity(k*(1+numFeatures)+j) = gamma * velocity(k*(1+numFeatures)+j) + alpha/n * gradients.getFloat((k*(1+numFeaturesMax)+j)*4)
                    weights_buf.putFloat((k*(1+numFeaturesMax)+j)*4, weights_buf.getFloat((k*(1+numFeaturesMax)+j)*4) - velocity(k*(1+numFeatures)+j))
                }
            }
		}
		progress.end()

        new VineNI().acceleratorEnd("gradients", world)

        // The time covers the whole loop, including the host-side updates and progress output, not
        // only the kernel runs.
        val elapsedTime = System.nanoTime - startTime

        // ---- copy new model (weights and intercepts) to embedded Array[Float] type ----
        for (i <- 0 until numClasses)
            // Unpacks with the same offsets used when packing, so a round trip with no iterations
            // leaves the model unchanged.
            intercepts(i) = weights_buf.getFloat(i*(1+numFeaturesMax)*4)
        for (i <- 0 until numClasses)
            for (j <- 0 until numFeatures)
                weights(i*numFeatures+j) = weights_buf.getFloat((i*(1+numFeaturesMax)+(j+1))*4)

        println("***************************************************************")
        println("Model successfully built!")
        println()
        
        printf("Time running Gradients Kernel: %.3f sec\n", elapsedTime.toFloat / 1000000000)
        
        // ---- delete training data buffers ----
        new VineNI().INfree(data)
        new VineNI().INfree(weights_buf)
        new VineNI().INfree(gradients)

    }

    /** Train (in CPU) a Logistic Regression model */
    def trainCPU(filename: String, numExamples: Int, alpha: Float, gamma: Float, numIterations: Int) {
      
        var n = 0

        // Rows use the compact stride 1+numFeatures, which gradientsKernelSw expects.
        var data = new Array[Float](numExamples*(1+numFeatures))
        var gradients = new Array[Float](numClasses*(1+numFeatures))

        var velocity: Array[Float] = Array.fill[Float](numClasses*(1+numFeatures))(0)

        println ("Opening dataset: " + filename)

        var reader: io.Source = null
        var elements: Array[String] = null

        try {
            reader = io.Source.fromFile(filename)
            for (line <- reader.getLines) {
                if (n < numExamples) {
                    elements = line.split(",")
                    if (n == 0) checkFeatures(elements)
                    checkLabel(elements(0).trim.toInt)
                    // The loop starts at 0, so the label is stored as a plain float value rather
                    // than as int bits as in train.
                    for (i <- 0 until 1+numFeatures)
                        data(n*(1+numFeatures)+i) = elements(i).trim.toFloat
                    n+=1
                }
            }
        }
        catch {
            case ex @ (_ : java.io.FileNotFoundException | _ : java.io.IOException) => {
            ex.printStackTrace()
            System.exit(1)
            }
        }
        finally {
            try {if (reader != null) {reader.close}} 
            catch {
                case ex : java.io.IOException => {
                    System.err.println ("Didn't closed.")
                    ex.printStackTrace()
                    System.exit(1)
                }
            }
        }

        println ("Read the entire dataset!")
        println ()
     
        println("Building Logistic Regression model using the CPU...")

        val progress = new ProgressBar
        val startTime = System.nanoTime

        for (i <- 0 until numIterations) {

            progress.step(i + 1, numIterations)

			// n is passed rather than numExamples, so only the rows read are summed.
			gradientsKernelSw(data, gradients, n)
           
            // weights update (velocity is initially set to 0)
            for (k <- 0 until numClasses) {
				// The intercepts and weights arrays are separate here while gradients and velocity
				// interleave them. So the intercept uses slot 0, and weight j uses slot j+1.
				velocity(k*(1+numFeatures)) = gamma * velocity(k*(1+numFeatures)) + alpha/n * gradients(k*(1+numFeatures))
				intercepts(k) -= velocity(k*(1+numFeatures))

				for (j <- 0 until numFeatures) {
					velocity(k*(1+numFeatures)+j+1) = gamma * velocity(k*(1+numFeatures)+j+1) + alpha/n * gradients(k*(1+numFeatures)+j+1)
					weights(k*numFeatures+j) -= velocity(k*(1+numFeatures)+j+1)
				}
			}

		}
		progress.end()

        val elapsedTime = System.nanoTime - startTime

        println("Model successfully built!")
        println()
        
        printf("Time running Gradients Kernel in CPU: %.3f sec\n", elapsedTime.toFloat / 1000000000)

    }

    /** Save a Logistic Regression model */
    def save (filename: String) {

        println ("Saving model to file: " + filename)

        var out: java.io.BufferedWriter = null

        try {
            // Passing false truncates any existing file. Each line holds the intercept, then the
            // weights separated by spaces, which is the layout load parses.
            val fstream = new java.io.FileWriter(filename, false); //true tells to append data.
            out = new java.io.BufferedWriter(fstream)

            for (k <- 0 until numClasses) {
                out.write(intercepts(k) + "")
                for (j <- 0 until numFeatures) {
                    out.write(" "+weights(k*numFeatures+j))
                }
                out.write("\n")
            }
        }
        catch {
            case ex: java.io.IOException => {
                System.err.println("Error: " + ex.getMessage())
                System.exit(1)
            }
        }
        finally {
            try {if(out!= null) {out.close()}} 
            catch {
                case ex : java.io.IOException => {
                    System.err.println ("Can't close out file.")
                    System.exit(1)
                }
            }
        }

        println ("Model saved successfully!")
        println ()

    }

    /** Set model's intercepts. */  
    def setIntercepts(intercepts: Array[Float]) {
        // Copies the first numClasses entries, so the argument must have at least that many.
        for (i <- 0 until numClasses)
            this.intercepts(i) = intercepts(i)
    }
    /** Set model's number of classes. */  
    def setNumClasses(numClasses: Int) {
        // Only the upper bound is checked. The arrays are rebuilt with the current numFeatures, so
        // any loaded or trained model is lost.
        if (numClasses > numClassesMax) {
            System.err.println ("Setting number of clusters failed. Number of clusters exceeding the max values!")
            System.exit(1)
        }
        this.numClasses = numClasses
        weights     = null
        intercepts  = null
        weights    = new Array[Float](numClasses*numFeatures)
        intercepts = new Array[Float](numClasses)
    }
    /** Set model's number of features. */  
    def setNumFeatures(numFeatures: Int) {
        // The model is reset here too, and weights size uses the current numClasses. Either setter
        // can come first.
        if (numFeatures > numFeaturesMax) {
            System.err.println ("Setting number of features failed. Number of features exceeding the max values!")
            System.exit(1)
        }
        this.numFeatures = numFeatures
        weights     = null
        intercepts  = null
        weights    = new Array[Float](numClasses*numFeatures)
        intercepts = new Array[Float](numClasses)  
    }  
    /** Set model's weights. */  
    def setWeights(weights: Array[Float]) {
        // The argument must use the same flat k*numFeatures+j layout and hold at least
        // numClasses*numFeatures values.
        for (i <- 0 until numClasses)
            for (j <- 0 until numFeatures)
                this.weights(i*numFeatures+j) = weights(i*numFeatures+j)  
    }

}
