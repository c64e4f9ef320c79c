import org.zenrolix.vml.scala.LogisticRegressionModel

/**
 * Trains a three-class Logistic Regression model on examples/train.csv (label, then two
 * features), saves it, loads it into a fresh model and tests it on examples/test.csv.
 */
object Example {
	def main(args: Array[String])
	{
		val model = new LogisticRegressionModel
		model.setNumClasses(3)
		model.setNumFeatures(2)
		model.trainCPU("examples/train.csv", 36, 0.5f, 0.9f, 300)
		model.save("target/example-model.txt")

		val loaded = new LogisticRegressionModel
		loaded.setNumClasses(3)
		loaded.setNumFeatures(2)
		loaded.load("target/example-model.txt")
		loaded.test("examples/test.csv")
	}
}
