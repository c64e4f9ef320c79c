/*
 * Builds, runs and stores a multiclass logistic regression model with one sigmoid scorer per
 * class, trained one-vs-rest. train and trainCPU read comma-separated rows (label first, then
 * features) and run gradient descent with momentum. trainCPU computes the gradients in Java with
 * gradientsKernelSw; train hands direct buffers to native accelerator calls through VineNI and
 * copies the results back into the weights and intercepts fields. load and save use a
 * space-separated text format with one line per class, and test scores rows through predict. Bad
 * input prints a message and ends the JVM with System.exit.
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

public class LogisticRegressionModel {

	/**
	 * Hard caps on the model size: at most 10 classes and 28*28 = 784 features.
	 */
	private static final int numClassesMax = 10;
	private static final int numFeaturesMax = 28*28;
	/**
	 * train divides the examples it read by this value to get the chunk size it passes to the
	 * accelerator.
	 */
	private static final int WORK_GROUP = 4;

	/**
	 * Row-major: the weight for class k and feature j sits at k*numFeatures+j. Each class's
	 * intercept is kept apart in intercepts[k].
	 */
	private float[] weights;
	private float[] intercepts; 
	private int numClasses;
	private int numFeatures;

	/**
	 * Uses the maximum sizes, giving 10*784 = 7840 zeroed weights and 10 zeroed intercepts.
	 */
	public LogisticRegressionModel(){
		this.numClasses = numClassesMax;
		this.numFeatures = numFeaturesMax;

		weights = new float[numClassesMax*numFeaturesMax];
		intercepts = new float[numClassesMax];
	}

	/**
	 * Both arrays start as zeros. A size above either cap ends the process instead of throwing.
	 */
	public LogisticRegressionModel(int numClasses, int numFeatures){
		if(numClasses>numClassesMax || numFeatures>numFeaturesMax){
			System.out.println("NumFeatures or NumClasses exceeding the max values!");
			System.exit(1);
		} else{
			this.numClasses = numClasses;
			this.numFeatures = numFeatures;

			weights = new float[numClasses*numFeatures];
			intercepts = new float[numClasses];
		}
	}

	/**
	 * A row must hold exactly one label column plus numFeatures values, so 784 features need 785
	 * columns. Any other count exits.
	 */
	private void checkFeatures(String[] strLine){
		if(strLine.length < numFeatures+1){
			System.out.println("Given file contains less features ("+(strLine.length-1)+") than the features set by user ("+this.numFeatures+").");
			System.out.println("Please set the right number of features and try again.");
			System.exit(1);
		} else if(strLine.length > numFeatures+1){
			System.out.println("Given file contains more features ("+(strLine.length-1)+") than the features set by user ("+this.numFeatures+").");
			System.out.println("Please set the right number of features and try again.");
			System.exit(1);
		}
	}

	/**
	 * Valid labels run from 0 to numClasses-1. Both out-of-range cases exit.
	 */
	private void checkLabel(int label){
		if(label > numClasses-1){
			System.out.println("Given file contains more classes than the classes set by user ("+this.numClasses+" - lables: 0 - "+(this.numClasses-1)+"). [Found label: "+label+"]");
			System.out.println("Exiting!");
			System.exit(1);
		}
		if (label < 0){
			System.out.println("Label can't be negative.");
			System.out.println("Exiting!");
			System.exit(1);
		}
	}

	/**
	 * Always ends the process. The comparison only picks which message is printed.
	 */
	private void errorClasses(int numClasses){
		if(numClasses < this.numClasses){
			System.out.println("Given file contains less classes ("+numClasses+") than the classes set by user ("+this.numClasses+").");
			System.out.println("Please set the right number of classes and try again.");
			System.exit(1);
		} else {
			System.out.println("Given file contains more classes ("+numClasses+") than the classes set by user ("+this.numClasses+").");
			System.out.println("Please set the right number of classes and try again.");
			System.exit(1);
		}
	}

	//Retrieve Methods
	public float[] getIntercepts(){
		// Returns the live array, not a copy, so writes by the caller change the model.
		return this.intercepts;
	}

	public float[] getWeights(){
		return this.weights;
	}

	public int getNumClasses(){
		return this.numClasses;
	}

	public int getNumFeatures(){
		return this.numFeatures;
	}

	/**
	 * Rows of data have stride 1+numFeatures, with the label at offset 0 and the features after
	 * it. gradients uses the same stride per class, with slot 0 for the intercept. The sums are
	 * not averaged here; trainCPU divides by n.
	 */
	private void gradientsKernelSw(float[] data, float[] gradients, int numExamples){
		// The caller reuses one gradients array across iterations, so it must be cleared before
		// accumulating.
		for(int k =0; k < numClasses; k++) {
			for(int j =0; j < 1 + numFeatures; j++) {
				gradients[k*(1+numFeatures)+j] = 0.0f;
			}
		}

		for(int i =0; i < numExamples; i++) {

			for(int k =0; k < numClasses; k++) {
					float dot = intercepts[k];
				for (int j = 0; j < numFeatures; j++){
					dot += weights[k*numFeatures+j] * data[i * (1 + numFeatures) + j + 1];
				}

				// Sigmoid of the class score. For a dot of 0 this gives 0.5, which becomes -0.5
				// when the row's label is k.
				float dif = (float)(1.0 / (1.0+Math.exp(-dot)));

				// The label was parsed into a float, so it is compared with the class index as a
				// float.
				if (data[i*(1+numFeatures)] == k) {
					dif -= 1.0f;
				}
				gradients[k*(1+numFeatures)] += dif;
				for (int j = 1; j < 1 + numFeatures; j++){
					gradients[k*(1+numFeatures)+j] += dif * data[i * (1 + numFeatures) + j];
				}
			}
		}
	}

	/**
	 * Expects exactly numClasses lines, each "intercept w0 w1 ..." split on single spaces. This is
	 * the format save writes.
	 */
	public void load(String filename){

		System.out.println("Loading model from file: "+ filename);
		int k = 0;

		String strLine = null;

		File model = new File(filename);
		BufferedReader br = null;

		try{
			String[] columns=null;
			br = new BufferedReader(new FileReader(model));
			while ((strLine = br.readLine()) != null){
				columns = strLine.split(" ");

				checkFeatures(columns);

				// Reaching this point means the line just read is one class too many. With
				// numClasses 10 and a 12-line file, the 11th line arrives with k=10; one more line
				// brings k to 11, and errorClasses gets 12.
				if(k == numClasses){
					// count the remaining lines to report how many classes the file holds
					while ((strLine = br.readLine()) != null)
						k++;

					errorClasses(k + 1);
				}

				intercepts[k] = Float.valueOf(columns[0].trim());

				for(int i=1; i<1 + numFeatures; i++)
					weights[k*numFeatures + (i-1)] = Float.valueOf(columns[i].trim());

				k++;
			}
			// Fewer lines than classes leaves trailing rows at zero, so this case is rejected too.
			if(k != numClasses)
				errorClasses(k);

		} catch(FileNotFoundException e){
			e.printStackTrace();
			System.exit(1);
		} catch(IOException e){
			e.printStackTrace();
			System.exit(1);
		} finally {
			try{
				if(br!=null)br.close();
			}catch (IOException e) {
				System.out.println("Can't close built model file.");
				e.printStackTrace();
				System.exit(1);
			}
		}

		System.out.println("Model loaded successfully!");
		System.out.println("");
	}
	
	/**
	 * Picks the class with the highest sigmoid. The sigmoid only rises with its input, so this is
	 * the same as the highest raw score. prob starts at -1, so class 0 is always taken first.
	 * Because the test is strict, ties keep the lower index.
	 */
	private int predict(float[] features){
		float prob = -1.f;
		int prediction = -1;

		for(int k =0; k < numClasses; k++) {
			float dot = intercepts[k];
			for (int j = 0; j < numFeatures; j++)
				dot += features[j] * weights[k * numFeatures + j];
			if(1.0 / (1.0 + Math.exp(-dot)) > prob){
				prob = (float)(1.0 / (1.0 + Math.exp(-dot)));
				prediction = k;
			}
		}
		return prediction;
	}
	
	public void test(String filename){
		System.out.println("    * LogisticRegression Testing *");
		
		int tr=0,fls=0;
		String strLine = null;
		// A single buffer is reused for every row. Each row overwrites all numFeatures slots.
		float[] example = new float[numFeatures];
		

		File test = new File(filename);
		BufferedReader br = null;
		
		try{
			String[] columns=null;
			br = new BufferedReader(new FileReader(test));
			while ((strLine = br.readLine()) != null){
				columns = strLine.split(",");
				checkFeatures(columns);
				int label = Integer.valueOf(columns[0].trim());
				checkLabel(label);

				for(int i=1; i<1 + numFeatures; i++)
					example[i-1] = Float.valueOf(columns[i].trim());
				
				int prediction = predict(example);
				if(prediction == label)
					tr++;
				else fls++;


			}
			
		} catch(FileNotFoundException e){
			e.printStackTrace();
			System.exit(1);
		} catch(IOException e){
			e.printStackTrace();
			System.exit(1);
		} finally {
			try{
				if(br!=null)br.close();
			}catch (IOException e) {
				System.out.println("Can't close test file.");
				e.printStackTrace();
				System.exit(1);
			}
		}
		// For example, 930 correct out of 1000 prints 93.0% (930/1000). The escape codes show the
		// figure in bold white on ANSI terminals.
		System.out.printf("     # accuracy:       \033[1;37m%.1f%%\033[0m (%d/%d)\n",(float)100*tr/(tr+fls),tr,tr+fls);
		System.out.println("     # true:           " + tr);
		System.out.println("     # false:          " + fls);
		System.out.println();
	} 

	/**
	 * Native buffers always use the maximal row stride of 785 floats, whatever numFeatures is.
	 * Features go to slots 1..numFeatures and the remaining slots are never written here.
	 */
	public void train(String filename, int numExamples, float alpha, float gamma, int numIterations){

		int n = 0;
		// Each of the WORK_GROUP units gets a quarter of the examples read; a remainder of up to 3
		// examples goes to none of them.
		int chunkSize = numExamples/WORK_GROUP;
		
		// Each example takes 785 floats (label plus 28*28 features) at 4 bytes each, whatever
		// numFeatures is, e.g. 1000 examples give 3,140,000 bytes.
		long data_size = (long)numExamples*(1+numFeaturesMax)*4;
		// buffers always use the maximal layout (785 floats per class)
		long weights_size = (numClassesMax*(1+numFeaturesMax)*4);

		// Native aligned allocations, released with INfree at the end of this method.
		ByteBuffer data = (new VineNI().INallignedMalloc(data_size));
		ByteBuffer weights = (new VineNI().INallignedMalloc(weights_size));
		ByteBuffer gradients = (new VineNI().INallignedMalloc(weights_size));
		// velocity uses the compact stride 1+numFeatures, while the native buffers use
		// 1+numFeaturesMax. The update loop indexes each with its own stride.
		float[] velocity = new float[numClasses * (1 + numFeatures)];//zeros


		// Sets the buffers to the machine's native byte order so float reads and writes match that
		// order, not the ByteBuffer default of big-endian.
		data.order(ByteOrder.nativeOrder());
		weights.order(ByteOrder.nativeOrder());
		gradients.order(ByteOrder.nativeOrder());

		String strLine = null;

		System.out.println("Opening dataset: " + filename);

		File file = new File(filename);
		BufferedReader br = null;

		try{
			String[] columns=null;
			br = new BufferedReader(new FileReader(file));
			Converter converter = new Converter();
			// Stops at numExamples even if the file has more lines. If the file is shorter, only the
			// n examples read are handed over and averaged.
			while ((strLine = br.readLine()) != null && n < numExamples){
				columns = strLine.split(",");
				if(n==0)
					checkFeatures(columns);

				// Every label is range-checked, but the column count is checked only on the first
				// row.
				checkLabel(Integer.valueOf(columns[0].trim()));

				converter.asInt.set(Integer.valueOf(columns[0].trim()));
				// Unlike trainCPU, the label goes into slot 0 of the row through converter's
				// asInt/asFloat pair, not through Float.valueOf.
				data.putFloat(n*(1+numFeaturesMax)*4, converter.asFloat.get());

				for(int i=1; i<1+numFeatures; i++){
					data.putFloat((n*(1+numFeaturesMax)+i)*4, Float.valueOf(columns[i].trim()));
				}
				n++;
			}
		}
		catch(FileNotFoundException e){
			e.printStackTrace();
			System.exit(1);
		} catch(IOException e){
			e.printStackTrace();
			System.exit(1);
		} finally {
			try{
				if(br!=null)br.close();
			} catch (IOException e){
				System.out.println("Didn't closed.");
				e.printStackTrace();
				System.exit(1);
			}
		}

		System.out.println("Read the entire dataset!");
		System.out.println();
		// Recomputed from the rows actually read: 1002 rows give 250 per unit, and 2 rows are left
		// to no unit.
		chunkSize = n/WORK_GROUP;
		
		// Copies the current model into the buffer, with feature j at slot j+1 and the intercept
		// at slot 0. Training therefore continues from whatever weights the model already holds.
		for(int i = 0; i < numClasses; i++)
			for(int j = 0; j < numFeatures; j++)
				weights.putFloat((i*(1+numFeaturesMax)+(j+1))*4,this.weights[i*numFeatures+j]);
		
		for(int i = 0; i < numClasses; i++)
			weights.putFloat((i*(1+numFeaturesMax))*4,intercepts[i]);

		System.out.println("Building Logistic Regression model...");
		System.out.println("***************************************************************");

		// The returned handle ties together the later acceleratorRun and acceleratorEnd calls for
		// the same kernel name.
		long world = (new VineNI()).acceleratorInit("gradients",data,chunkSize);
		ProgressBar progress = new ProgressBar();
		long startTime = System.nanoTime();

		for(int i =0; i < numIterations; i++) {

			progress.step(i+1, numIterations);

			(new VineNI()).acceleratorRun("gradients",world, weights, gradients, chunkSize);
	
			for(int k =0; k < numClasses; k++) {
				for(int j =0; j < 1 + numFeatures; j++) {
					// Momentum update: velocity = gamma*velocity + (alpha/n)*gradient,
					// then the parameter is reduced by velocity. Index j=0 is the intercept, so
					// intercepts and weights share one loop.
					velocity[k* (1+numFeatures)+j] = gamma * velocity[k* (1+numFeatures)+j] + alpha / n * gradients.getFloat((k*(1+numFeaturesMax)+j)*4);
					// Reads and writes the buffer at the max-stride offset, while velocity uses
					// the compact offset.
					weights.putFloat((k*(1+numFeaturesMax)+j)*4, weights.getFloat((k*(1+numFeaturesMax)+j)*4) - velocity[k*(1+numFeatures)+j]);
				}
			}
		}
		
		progress.end();
		(new VineNI()).acceleratorEnd("gradients",world);
		
		long elapsedTime = System.nanoTime() - startTime;

		// Copies the trained values back into the compact field layout. The stride conversion runs
		// opposite to the copy made before training.
		for(int i=0; i < numClasses; i++)
				intercepts[i] = weights.getFloat((i*(1+numFeaturesMax))*4);
		
		for(int i=0; i < numClasses; i++)
			for(int j =0; j < numFeatures; j++)
				this.weights[i*numFeatures + j] = weights.getFloat((i*(1+numFeaturesMax)+(j+1))*4);

		System.out.println("***************************************************************");
		System.out.println("Model successfully built!");
		System.out.println();
		// The measured time covers the iteration loop and acceleratorEnd, but not file reading or
		// acceleratorInit.
		System.out.printf("Time running Gradients Kernel: %.3f sec\n", (float)elapsedTime/1000000000);
		(new VineNI()).INfree(data);
		(new VineNI()).INfree(weights);
		(new VineNI()).INfree(gradients);
	}

	/**
	 * Same model and update rule as train, all in Java. Rows are stored compactly with stride
	 * 1+numFeatures, and the label is kept as a parsed float.
	 */
	public void trainCPU(String filename, int numExamples, float alpha, float gamma, int numIterations){
		int n = 0;
		// Space for numExamples rows is allocated up front, even if the file turns out to be
		// shorter.
		float[] data = new float[numExamples*(1+numFeatures)]; 
		float[] gradients = new float[numClasses * (1 + numFeatures)];//zeros
		float[] velocity = new float[numClasses * (1 + numFeatures)];//zeros

		String strLine = null;

		System.out.println("Opening dataset: " + filename);

		File file = new File(filename);
		BufferedReader br = null;

		try{
			String[] columns=null;
			br = new BufferedReader(new FileReader(file));

			while ((strLine = br.readLine()) != null && n < numExamples){
				columns = strLine.split(",");
				if(n==0)
					checkFeatures(columns);

				checkLabel(Integer.valueOf(columns[0].trim()));

				for(int i=0; i<1+numFeatures; i++){
					data[n*(1+numFeatures)+i] = Float.valueOf(columns[i].trim());
				}
				n++;
			}
		}
		catch(FileNotFoundException e){
			e.printStackTrace();
			System.exit(1);
		} catch(IOException e){
			e.printStackTrace();
			System.exit(1);
		} finally {
			try{
				if(br!=null)br.close();
			} catch (IOException e){
				System.out.println("Didn't closed.");
				e.printStackTrace();
				System.exit(1);
			}
		}

		System.out.println("Read the entire dataset!");
		System.out.println();

		System.out.println("Building Logistic Regression model using the CPU...");
		ProgressBar progress = new ProgressBar();
		long startTime = System.nanoTime();

		for (int i = 0; i < numIterations; i++){
			progress.step(i+1, numIterations);

			// Passes n, so rows never filled in are left out of the sums.
			gradientsKernelSw(data, gradients, n);

			// With gamma 0.9, alpha 0.1, n 100 and an intercept gradient of 50, velocity becomes
			// 0.05 and the intercept drops by 0.05. The same gradient next round gives
			// 0.9*0.05+0.05 = 0.095.
			for(int k =0; k < numClasses; k++) {
				velocity[k*(1+numFeatures)] = gamma * velocity[k*(1+numFeatures)] + alpha/n * gradients[k*(1+numFeatures)];
				intercepts[k] -=  velocity[k*(1+numFeatures)];
				for(int j = 0; j < numFeatures; j++) {
					velocity[k*(1+numFeatures) + j + 1] = gamma * velocity[k*(1+numFeatures) + j + 1] + alpha/n * gradients[k*(1+numFeatures) + j + 1];
					weights[k*(numFeatures) + j] -= velocity[k*(1+numFeatures) + j + 1];
				}
			}
		}

		progress.end();
		long elapsedTime = System.nanoTime() - startTime;
		System.out.println("Model successfully built!");
		System.out.println();
		System.out.printf("Time running Gradients Kernel in CPU: %.3f sec\n", (float)elapsedTime/1000000000);
	}

	/**
	 * Overwrites the file. Float.toString keeps enough digits for Float.valueOf in load to recover
	 * the same values.
	 */
	public void save(String filename){

		System.out.println("Saving model to file: "+ filename);

		BufferedWriter out = null;

		try{
			FileWriter fstream = new FileWriter(filename, false);
			out = new BufferedWriter(fstream);

			for(int k =0; k < numClasses; k++) {
			
				out.write(String.valueOf(intercepts[k]));

				for(int j =0; j < numFeatures; j++) {
					out.write(" " + String.valueOf(weights[k*numFeatures+j]));
				}
				out.write("\n");

			}
		}
		catch (IOException e) {
			System.err.println("Error: " + e.getMessage());
			System.exit(1);
		} finally{
			try{
				if(out!=null)out.close();
			} catch(IOException e){
				System.out.println("Can't close out file.");
				e.printStackTrace();
				System.exit(1);
			}
		}
		System.out.println("Model saved successfully!");
		System.out.println("");
	}

	//Set Methods
	public void setIntercepts(float[] intercepts){
		// Copies only the first numClasses entries, so the source must hold at least that many.
		for(int i=0; i<this.numClasses; i++) 
			this.intercepts[i] = intercepts[i];
	}

	public void setNumClasses(int numClasses){
		if(numClasses > numClassesMax){
			System.out.println("Setting number of clusters failed. Number of clusters exceeding the max values!");
			System.exit(1);
		}

		// Both arrays are replaced with zeroed ones of the new size, so any trained or loaded
		// values are lost.
		this.numClasses = numClasses;
		weights = null;
		intercepts = null;
		weights = new float[this.numClasses*numFeatures];
		intercepts = new float[this.numClasses];
	}

	public void setNumFeatures(int numFeatures){
		if(numFeatures > numFeaturesMax){
			System.out.println("Setting number of features failed. Number of features exceeding the max values!");
			System.exit(1);
		}

		// As with setNumClasses, this resets the whole model to zeros.
		this.numFeatures = numFeatures;
		weights = null;
		intercepts = null;
		weights = new float[numClasses*this.numFeatures];
		intercepts = new float[numClasses];
	}

	public void setWeights(float[] weights){
		// The source must use the same row-major layout with stride numFeatures.
		for(int i=0; i<this.numClasses; i++)
			for(int j=0; j<this.numFeatures; j++)
				this.weights[i*numFeatures+j] = weights[i*numFeatures+j];
	}

}
