/*
 * Holds a k-means model as a flat centroid array and trains it either on the CPU or through the
 * VineNI native accelerator interface, with text-file load, save and a labelled test. Both
 * trainers read comma-separated rows, seed centroids from data rows unless centroids are already
 * set, then repeat an assign-and-average step for a fixed number of iterations. A NaN in the first
 * centroid slot is the shared marker that no centroid values exist yet; constructors and size
 * setters set it, while load, setCentroids and training overwrite it. Invalid input or I/O failure
 * prints a message and ends the process through System.exit.
 */
package org.zenrolix.vml.java;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.zenrolix.util.ProgressBar;
import org.zenrolix.util.VineNI;

/**
 * K-Means model class
 */
public class KMeansModel {

    private int numClusters;
    private int numFeatures;
    /**
     * Row-major centroid matrix: feature j of cluster k sits at k * numFeatures + j; a NaN in
     * element 0 means no centroid has been set yet.
     */
    private float centroids[];

    // Maximum sizes; the accelerator buffers are laid out with these strides.
    private static final int numClustersMax = 14;
    private static final int numFeaturesMax = 784;

    /**
     * Number of parts the loaded examples are divided into for the accelerator; train passes n /
     * WORK_GROUP as the chunk size.
     */
    private static final int WORK_GROUP = 4;

    /**
     * Uses the maximum dimensions, so the centroid array has 14 * 784 = 10976 entries.
     */
    public KMeansModel(){
        numClusters = numClustersMax; // default value
        numFeatures = numFeaturesMax; // default value

        centroids = new float[numClusters * numFeatures];
        centroids[0] = Float.NaN; // NaN marks the centroids as not yet initialised
    }

    /**
     * Sizes above the maxima end the process, since train writes into native buffers strided by
     * those maxima.
     */
    public KMeansModel (int numClusters, int numFeatures){
        if(numClusters > numClustersMax || numFeatures > numFeaturesMax) {
            System.out.println("NumFeatures or NumClusters exceeding the max values!");
            System.exit(1);
        }

        this.numClusters = numClusters;
        this.numFeatures = numFeatures;

        centroids = new float[numClusters * numFeatures];
        centroids[0] = Float.NaN;
    }

    /**
     * For CPU
     *  @param data
     * @param countsSums
     * @param numExamples
     */
    private void centroidsKernelSw(float[] data, float[] countsSums, int numExamples) {
        // One assign-and-accumulate pass: each example goes to the centroid with the smallest
        // squared Euclidean distance, and countsSums row k (length 1 + numFeatures) gets the
        // member count in slot 0 and the per-feature sums in slots 1..numFeatures; trainCPU then
        // divides sums by count to form the new centroids.
        int i, j, k;
        float minDistance;
        int bestIndex;
        float dist;

        // Zero out the countsSums matrix
        for (k = 0; k < numClusters; k++) {
            // Zeroing is needed because trainCPU reuses the same countsSums array every iteration
            // and the loop below only adds to it.
            for(j = 0; j < (1 + numFeatures); j++) {
                countsSums[k * (1 + numFeatures) + j] = 0.0f;
            }
        }

        for (i = 0; i < numExamples; i++) { // number of examples in the dataset that are working on
            minDistance = Float.POSITIVE_INFINITY;
            bestIndex = -1;

            for (k = 0; k < numClusters; k++) {
                // Compute the distance between this data point and the current centroid
                dist = 0.0f;
                // Subtract and square
                for (j = 0; j < numFeatures; j++) {
                    // Compute Z squared
                    dist += ((data[i * numFeatures + j] - centroids[k * numFeatures + j]) *
                            (data[i * numFeatures + j] - centroids[k * numFeatures + j]));
                }
                // If this distance is less than the current min distance, update
                if (dist < minDistance) {
                    // The strict comparison keeps the lower cluster index on ties, e.g. equal
                    // distances to clusters 1 and 3 assign the example to 1.
                    minDistance = dist;
                    bestIndex = k;
                }
            }

            // Increment the counter of which centroid we are closest to
            countsSums[bestIndex * (1 + numFeatures)] += 1;

            // Fold this data in with the other data that is closest to this centroid
            for (j = 0; j < numFeatures; j++) {
                // Offset +1 skips the count slot: with numFeatures = 3, cluster 2's row starts at
                // 8, so its count is at 8 and feature 0's sum at 9.
                countsSums[bestIndex * (1 + numFeatures) + j + 1] += data[i * numFeatures + j];
            }
        }
    }

    /**
     * Check that the number of features, ignoring the first mode elements, matches numFeatures
     * @param elements
     * @param mode
     */
    private void checkFeatures(String[] elements, int mode) {
        // mode is the number of leading non-feature columns (0 for centroid and training rows, 1
        // for test rows whose first column is the label); what remains must be exactly numFeatures
        // values, e.g. a 785-field test row passes with numFeatures 784.
        if((elements.length - mode) < numFeatures) {
            System.out.println("Given file contains less features (" + (elements.length - mode) + ") than the features set by user (" + numFeatures + ").");
            System.out.println("Please set the right number of features and try again.");
            System.exit(1);
        }

        if((elements.length - mode) > numFeatures) {
            System.out.println("Given file contains more features (" + (elements.length - mode) + ") than the features set by user (" + numFeatures + ").");
            System.out.println("Please set the right number of features and try again.");
            System.exit(1);
        }
    }

    /**
     * Check that the label lies within 0 .. numClasses - 1
     * @param label
     * @param numClasses
     */
    private void checkLabel(int label, int numClasses) {

        // Only labels in 0..numClasses-1 pass, since test uses the label as a column index into
        // its count table.
        if(label > (numClasses-1)) {
            System.out.println("Given file contains more classes than the classes set by user (" + numClasses + " - lables: 0 - " + (numClasses-1) + "). [Found label: " + label + "]");
            System.out.println("Exiting!");
            System.exit(1);
        }

        if(label < 0) {
            System.out.println("Label can't be negative.");
            System.out.println("Exiting!");
            System.exit(1);
        }
    }

    /**
     * Report a cluster count mismatch and exit.
     * @param numClusters number of clusters found in the file
     */
    private void errorClusters(int numClusters) {
        // Called only once a mismatch is known, so any count not below the configured value is
        // reported as too many; both branches end the process.
        if(numClusters < this.numClusters) {
            System.out.println("Given file contains less clusters (" + numClusters + ") than the clusters set by user (" + this.numClusters + ").");
            System.out.println("Please set the right number of clusters and try again.");
            System.exit(1);
        } else {
            System.out.println("Given file contains more clusters (" + numClusters + ") than the clusters set by user (" + this.numClusters + ").");
            System.out.println("Please set the right number of clusters and try again.");
            System.exit(1);
        }
    }

    public float[] getCentroids(){
        // Returns the internal array itself, so changes made through it alter the model directly.
        return centroids;
    }

    public int getNumClusters(){
        return numClusters;
    }

    public int getNumFeatures(){
        return numFeatures;
    }

    /**
     * Load built model from a file.
     * @param filename Name of the file to load.
     */
    public void load(String filename){
        // Reads one centroid per line as space-separated floats, the format save writes; the file
        // must hold exactly numClusters lines of exactly numFeatures values, otherwise the process
        // exits.
        System.out.println("Loading model from file: " + filename);
        int k = 0;
        int i;
        File model = new File(filename);
        BufferedReader reader = null;
        String line = null;
        String[] elements = null;

        try {
            reader = new BufferedReader(new FileReader(model));

            while ((line = reader.readLine()) != null){
                elements = line.split(" ");
                checkFeatures(elements, 0);
                // A line beyond the last cluster triggers a count of the remaining lines, and the
                // +1 adds back the line already read: with numClusters 3 and a 5-line file, k is 3
                // on the fourth line, one more line makes k 4, and 5 is reported.
                if(k == numClusters) {
                    while((line = reader.readLine()) != null) {
                        k++;
                    }
                    errorClusters(k + 1);
                }
                for(i = 0; i < numFeatures; i++){
                    centroids[k * numFeatures + i] = Float.valueOf(elements[i].trim());
                }
                k++;
            }

            // Catches files with fewer lines than clusters.
            if(k != numClusters) {
                errorClusters(k);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            System.exit(1);
        } catch (IOException e) {
            e.printStackTrace();
            System.exit(1);
        } finally {
            try {
                if(reader != null)
                    reader.close();
            } catch (IOException e) {
                System.out.println("Can't close built model file.");
                e.printStackTrace();
                System.exit(1);
            }
        }
        System.out.println("Model loaded successfully!");
        System.out.println("");
    }

    /**
     * Prediction
     * @param features
     * @return index of the closest cluster
     */
    private int predict(float[] features){
        // Find the closest cluster center for this data point
        int bestIndex = -1;
        // Same nearest-centroid rule as centroidsKernelSw applied to one example; the result stays
        // -1 only if no distance is below positive infinity.
        float minDistance = Float.POSITIVE_INFINITY;
        int k;
        int j;

        for (k = 0; k < numClusters; k++) {
            // Compute the distance between this data point and the current centroid
            float dist = 0.0f;
            // Subtract and square
            for (j = 0; j < numFeatures; j++) {
                // Compute Z squared
                float dif = features[j] - centroids[k * numFeatures + j];
                dist += (dif * dif);
            }

            // If this distance is less than the current min distance, update
            if (dist < minDistance) {
                minDistance = dist;
                bestIndex = k;
            }
        }

        return bestIndex;
    }

    /**
     * Reads comma-separated rows of a label followed by numFeatures values, assigns each to its
     * nearest centroid and tallies a numClusters by numClasses table, so row i shows which true
     * classes fell into cluster i.
     */
    public void test(String filename, int numClasses){
        // The single buffer is overwritten for every row; predict reads it before the next row
        // refills it.
        float[] example = new float[numFeatures];
        int[][] model = new int[numClusters][numClasses]; // counts per cluster and class
        int label;
        int i, j;
        int prediction;

        System.out.println("    * KMeans Testing *");

        File test = new File(filename);
        BufferedReader reader = null;
        String line = null;
        String[] elements = null;

        // for each row (cluster) in model = 0
        for(i = 0; i < numClusters; i++) {
            for (j = 0; j < numClasses; j++){
                model[i][j] = 0;
            }
        }

        try {
            reader = new BufferedReader(new FileReader(test));

            while ((line = reader.readLine()) != null){
                elements = line.split(",");
                checkFeatures(elements, 1);
                label = Integer.valueOf(elements[0].trim());
                checkLabel(label, numClasses);
                for(i = 0; i < numFeatures; i++){
                    example[i] = Float.valueOf(elements[i+1].trim());
                }
                prediction = predict(example);
                // The prediction picks the row and the true label the column, e.g. a row labelled
                // 7 landing in cluster 2 increments model[2][7].
                model[prediction][label] += 1;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            System.exit(1);
        } catch (IOException e) {
            e.printStackTrace();
            System.exit(1);
        } finally {
            try {
                if(reader != null)
                    reader.close();
            } catch (IOException e) {
                System.out.println("Can't close test file.");
                e.printStackTrace();
                System.exit(1);
            }
        }

        for(i = 0; i < numClusters; i++){
            // The class header is printed once, just before the first cluster row.
            if(i == 0){
                System.out.print("Class:      ");
                for(j = 0; j < numClasses; j++) {
                    System.out.printf("%-3d ", j);
                }
                System.out.printf("\n");
            }
            System.out.printf("Cluster %-2d| ", i);
            for(j = 0; j < numClasses; j++){
                System.out.printf("%-3d ", model[i][j]);
            }
            System.out.println();
        }

        System.out.println();
    }

    /**
     * Train and build K-Means model on the accelerator
     */
    public void train(String filename, int numExamples, int numIterations){
        int i, j, k;
        int n = 0;
        // Integer division: with 10 examples read and 4 work groups each chunk is 2, so the last 2
        // examples are never handed over.
        int chunkSize = numExamples / WORK_GROUP;

        // Get line from file
        String line = null;
        String[] elements = null;

        // Open file containing data set
        System.out.println("Opening dataset: " + filename);
        File file = new File(filename);
        BufferedReader reader = null;

        // Size of arrays
        long dataSize = (long) numExamples * numFeaturesMax * 4; // for MNIST: numFeaturesMax = 784
        int centroidsSize = numClustersMax * numFeaturesMax * 4;  // for MNIST: numClustersMax = 14
        // Each cluster row holds one count followed by numFeaturesMax sums, hence the +1.
        int countsSumsSize = numClustersMax * (numFeaturesMax+1) * 4; // for MNIST: numClustersMax = 14

        ByteBuffer data = new VineNI().INallignedMalloc(dataSize);
        ByteBuffer centroids = new VineNI().INallignedMalloc(centroidsSize);
        ByteBuffer countsSums = new VineNI().INallignedMalloc(countsSumsSize);

        // Native order makes putFloat and getFloat use the platform's byte order instead of the
        // big-endian default.
        data.order(ByteOrder.nativeOrder());
        centroids.order(ByteOrder.nativeOrder());
        countsSums.order(ByteOrder.nativeOrder());

        try {
            reader = new BufferedReader(new FileReader(file));
            // Reading stops at numExamples even if the file is longer; n ends as the number of
            // rows actually read.
            while ((line = reader.readLine()) != null
                    && n < numExamples) {

                elements = line.split(",");

                // Only the first row has its field count checked.
                if (n == 0) {
                    // To make sure that numFeatures is given correctly
                    checkFeatures(elements, 0);
                }

                for (i = 0; i < numFeatures; i++) {
                    // Absolute byte offset using the padded stride: feature 5 of row 2 goes to (2
                    // * 784 + 5) * 4 = 6292.
                    data.putFloat((n * numFeaturesMax + i) * 4,
                            Float.valueOf(elements[i].trim()));
                }
                n++;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            System.exit(1);
        } catch (IOException e) {
            e.printStackTrace();
            System.exit(1);
        } finally {
            try {
                if (reader != null)
                    reader.close();
            } catch (IOException e) {
                System.out.println("Didn't closed.");
                e.printStackTrace();
                System.exit(1);
            }
        }

        System.out.println("Read the entire dataset!");
        System.out.println();
        chunkSize = n / WORK_GROUP;

        // Initialising centroids from the data unless a model has been loaded
        if(this.centroids[0] != this.centroids[0]) { // if first centroid's value is NaN (default value)
            // The self-comparison above is true only for NaN. Fresh centroids copy data rows
            // numClusters through 2 * numClusters - 1, e.g. rows 3, 4 and 5 for 3 clusters, so at
            // least twice as many rows as clusters must have been read.
            for (k = 0; k < numClusters; k++) {
                for (j = 0; j < numFeatures; j++) {
                    centroids.putFloat((k * numFeaturesMax + j) * 4, data.getFloat(((numClusters + k) * numFeaturesMax + j) * 4));
                }
            }
        }
        else { // if user loaded the model
            // A loaded or set model is copied from the compact numFeatures stride into the padded
            // numFeaturesMax stride.
            for (k = 0; k < numClusters; k++) {
                for (j = 0; j < numFeatures; j++) {
                    centroids.putFloat((k * numFeaturesMax + j) * 4, this.centroids[k * numFeatures + j]);
                }
            }
        }

        System.out.println("Building KMeans model...");
        System.out.println("***************************************************************");

        // Kernel execution params
        String accelName = "centroids";

        // VineNI Specific Initialization
        long world = new VineNI().acceleratorInit(accelName, data, chunkSize);
        ProgressBar progress = new ProgressBar();

        // Time interval
        long estimatedTime;
        // Timing starts after acceleratorInit and stops after acceleratorEnd, so the dataset read
        // is excluded.
        long startTime = System.nanoTime();

        for (i = 0; i < numIterations; i++) {
            progress.step(i+1, numIterations);

            // VineNI Specific Kernel Call Routine
            new VineNI().acceleratorRun(accelName, world, centroids, countsSums, chunkSize);

            for (k = 0; k < numClusters; k++) {
                for (j = 0;j < numFeaturesMax; j++) {
                    // New centroid = feature sum / member count of the same cluster row; for
                    // cluster 2, feature 5 the sum is at byte (2 * 785 + 6) * 4 = 6304 and the
                    // count at 2 * 785 * 4 = 6280. The loop spans the full numFeaturesMax stride,
                    // including columns beyond numFeatures.
                    centroids.putFloat((k * numFeaturesMax + j) * 4,
                            countsSums.getFloat((k * (numFeaturesMax+1) + (j + 1)) * 4) / // numFeaturesMax = 784
                                    countsSums.getFloat((k * (numFeaturesMax+1) * 4)));
                }
            }
        }

        progress.end();

        // VineNI Specific End of Kernel Call
        new VineNI().acceleratorEnd(accelName, world);

        estimatedTime = (System.nanoTime() - startTime);

        //Save centroids for printing them out
        for (i = 0; i < numClusters; i++) {
            for (j = 0; j < numFeatures; j++) {
                // Copies back from the padded stride to the compact layout used by save, predict
                // and test.
                this.centroids[i * numFeatures + j] = centroids.getFloat((i * numFeaturesMax + j) * 4);
            }
        }

        System.out.println("***************************************************************");
        System.out.println("Model successfully built!");
        System.out.println();
        // Nanoseconds divided by 10^9 give seconds.
        System.out.printf("Time running Centroids Kernel: %.3f sec\n", (float)estimatedTime/1000000000);

        // Each buffer from INallignedMalloc is released here, after acceleratorEnd.
        new VineNI().INfree(data);
        new VineNI().INfree(centroids);
        new VineNI().INfree(countsSums);
    }

    /**
     * Trains on the compact layout: reads up to numExamples rows into a heap array, seeds
     * centroids from data rows numClusters..2*numClusters-1 only when none are set, then each
     * iteration runs centroidsKernelSw over the n rows read and averages, updating this.centroids
     * in place.
     */
    public void trainCPU(String filename, int numExamples, int numIterations){
        int i, j, k;
        int n = 0;

        // Get line from file
        String line = null;
        String[] elements = null;

        // Open file containing data set
        System.out.println("Opening dataset: " + filename);
        File file = new File(filename);
        BufferedReader reader = null;

        // Size of arrays
        float[] data = new float[numExamples * numFeatures];
        float[] countsSums = new float[(1+numFeatures) * numClusters]; // +1 per cluster for the member count

        try {
            reader = new BufferedReader(new FileReader(file));
            while ((line = reader.readLine()) != null
                    && n < numExamples) {

                elements = line.split(",");

                if (n == 0) {
                    // To make sure that numFeatures is given correctly
                    checkFeatures(elements, 0);
                }

                for (i = 0; i < numFeatures; i++) {
                    data[n * numFeatures + i] = Float.valueOf(elements[i].trim());
                }
                n++;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            System.exit(1);
        } catch (IOException e) {
            e.printStackTrace();
            System.exit(1);
        } finally {
            try {
                if (reader != null)
                    reader.close();
            } catch (IOException e) {
                System.out.println("Didn't closed.");
                e.printStackTrace();
                System.exit(1);
            }
        }

        System.out.println("Read the entire dataset!");
        System.out.println();

        System.out.println("Building KMeans model using CPU...");

        // Initialising centroids from the data unless a model has been loaded
        if(centroids[0] != centroids[0]) { // if first centroid's value is NaN (default value)
            for (k = 0; k < numClusters; k++) {
                for (j = 0; j < numFeatures; j++) {
                    // With numFeatures 4 and 2 clusters, centroid 1 takes data[12..15], the row
                    // with index 3.
                    centroids[k * numFeatures + j] = data[(numClusters + k) * numFeatures + j];
                }
            }
        }

        ProgressBar progress = new ProgressBar();

        // Time interval
        long estimatedTime;
        long startTime = System.nanoTime();

        for(i = 0; i < numIterations; i++){

            progress.step(i+1, numIterations);

            // Passes n, the rows actually read, so the zero-filled rows past n are not clustered.
            centroidsKernelSw(data, countsSums, n);

            for(k = 0; k < numClusters; k++) {
                for (j = 0; j < numFeatures; j++) {
                    // The sums at offset +1 onward are divided by the count at offset 0 of the
                    // same cluster row.
                    centroids[k * numFeatures + j] = countsSums[k * (1 + numFeatures) + j + 1] / countsSums[k * (1 + numFeatures)];
                }
            }
        }

        progress.end();

        estimatedTime = (System.nanoTime() - startTime);

        System.out.println("Model successfully built!");
        System.out.println();
        System.out.printf("Time running Centroids Kernel in CPU: %.3f sec\n", (float)estimatedTime/1000000000);
    }

    /**
     * Save built model to a file.
     * @param filename Name of the file to write the model.
     */
    public void save(String filename){
        // Writes one line per cluster of values formatted by String.valueOf, the layout load
        // expects; the file is truncated first because append is false.
        System.out.println("Saving model to file: " + filename);

        int i, k;
        BufferedWriter out = null;

        try
        {
            FileWriter fstream = new FileWriter(filename, false);
            out = new BufferedWriter(fstream);

            for(k = 0; k < numClusters; k++) {
                // The first value has no leading space, so splitting on a single space in load
                // yields exactly numFeatures fields.
                out.write(String.valueOf(centroids[k * numFeatures]));
                for (i = 1; i < numFeatures; i++) {
                    out.write(" " + String.valueOf(centroids[k * numFeatures + i]));
                }
                out.write("\n");
            }
        }
        catch (IOException e)
        {
            System.err.println("Error: " + e.getMessage());
            System.exit(1);
        }
        finally
        {
            try
            {
                if(out != null)
                    out.close();
            }
            catch (IOException e)
            {
                System.out.println("Can't close out file.");
                e.printStackTrace();
                System.exit(1);
            }
        }

        System.out.println("Model saved successfully!");
        System.out.println("");
    }

    /**
     * Copies numClusters * numFeatures values into the existing array, so the argument must hold
     * at least that many in the same row-major layout; later changes to the argument do not affect
     * the model.
     */
    public void setCentroids(float[] centroids){

        for(int i = 0; i < numClusters; i++){
            for(int j = 0; j < numFeatures; j++){
                this.centroids[i * numFeatures + j] = centroids[i * numFeatures + j];
            }
        }
    }

    /**
     * Reallocates and re-marks the centroids as unset, discarding any loaded or trained values, so
     * call it before load, setCentroids or training.
     */
    public void setNumClusters(int numClusters){
        if (numClusters > numClustersMax) {
            System.out.println("Setting number of clusters failed. Number of clusters exceeding the max values!");
            System.exit(1);
        }

        this.numClusters = numClusters;
        centroids = null;
        centroids = new float[this.numClusters * numFeatures];
        centroids[0] = Float.NaN;
    }

    /**
     * Same reset rule as setNumClusters; the new array is sized with the current numClusters.
     */
    public void setNumFeatures(int numFeatures){
        if (numFeatures > numFeaturesMax){
            System.out.println("Setting number of features failed. Number of features exceeding the max values!");
            System.exit(1);
        }
        this.numFeatures = numFeatures;

        centroids = null;
        centroids = new float[numClusters * this.numFeatures];
        centroids[0] = Float.NaN;
    }


}
