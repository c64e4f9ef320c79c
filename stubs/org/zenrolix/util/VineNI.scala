/*
 * Stand-in for the accelerator runtime. The real VineNI binds to an accelerator device that
 * these machines lack; this one keeps its calls and runs the two kernels, "centroids" and
 * "gradients", on the CPU over the same buffer layout: 784 features, 14 clusters, 10 classes,
 * floats in native byte order, and 4 work groups of chunkSize examples each.
 */
package org.zenrolix.util

import java.nio.{ByteBuffer, ByteOrder}
import java.util.concurrent.atomic.AtomicLong
import scala.collection.concurrent.TrieMap

object VineNI {
	private val numFeaturesMax = 784
	private val numClustersMax = 14
	private val numClassesMax = 10
	private val workGroups = 4

	// Handles outlive the VineNI instance that gave them, so they live here.
	private val worlds = TrieMap[Long, ByteBuffer]()
	private val nextWorld = new AtomicLong(1)

	private val unsafe = {
		val field = classOf[sun.misc.Unsafe].getDeclaredField("theUnsafe")
		field.setAccessible(true)
		field.get(null).asInstanceOf[sun.misc.Unsafe]
	}

	private def floats(buf: ByteBuffer) = buf.duplicate().order(ByteOrder.nativeOrder()).asFloatBuffer()
}

class VineNI {
	import VineNI._

	def INallignedMalloc(size: Long): ByteBuffer = ByteBuffer.allocateDirect(size.toInt)

	def INfree(buf: ByteBuffer)
	{
		unsafe.invokeCleaner(buf)
	}

	def acceleratorInit(accelName: String, data: ByteBuffer, chunkSize: Int): Long =
	{
		val world = nextWorld.getAndIncrement()
		worlds(world) = data
		world
	}

	def acceleratorEnd(accelName: String, world: Long)
	{
		worlds.remove(world)
	}

	def acceleratorRun(accelName: String, world: Long, in: ByteBuffer, out: ByteBuffer, chunkSize: Int)
	{
		val data = worlds(world)
		val numExamples = workGroups * chunkSize
		accelName match {
			case "centroids" => centroids(floats(data), floats(in), floats(out), numExamples)
			case "gradients" => gradients(data, floats(in), floats(out), numExamples)
		}
	}

	/** Per cluster: the count of examples nearest to it, then the sums of their features. */
	private def centroids(data: java.nio.FloatBuffer, centroids: java.nio.FloatBuffer, countsSums: java.nio.FloatBuffer, numExamples: Int)
	{
		val stride = 1 + numFeaturesMax
		for(k <- 0 until numClustersMax * stride)
			countsSums.put(k, 0f)
		for(i <- 0 until numExamples) {
			var minDistance = Float.PositiveInfinity
			var bestIndex = 0
			for(k <- 0 until numClustersMax) {
				var dist = 0f
				for(j <- 0 until numFeaturesMax) {
					val dif = data.get(i * numFeaturesMax + j) - centroids.get(k * numFeaturesMax + j)
					dist += dif * dif
				}
				if(dist < minDistance) {
					minDistance = dist
					bestIndex = k
				}
			}
			countsSums.put(bestIndex * stride, countsSums.get(bestIndex * stride) + 1)
			for(j <- 0 until numFeaturesMax)
				countsSums.put(bestIndex * stride + j + 1, countsSums.get(bestIndex * stride + j + 1) + data.get(i * numFeaturesMax + j))
		}
	}

	/** Per class: the summed (sigmoid(intercept + w.x) - [label == k]) * (1, x); slot 0 of a data row is an int label. */
	private def gradients(dataBuf: ByteBuffer, weights: java.nio.FloatBuffer, gradients: java.nio.FloatBuffer, numExamples: Int)
	{
		val stride = 1 + numFeaturesMax
		val data = floats(dataBuf)
		val labels = dataBuf.duplicate().order(ByteOrder.nativeOrder()).asIntBuffer()
		for(k <- 0 until numClassesMax * stride)
			gradients.put(k, 0f)
		for(i <- 0 until numExamples; k <- 0 until numClassesMax) {
			var dot = weights.get(k * stride)
			for(j <- 1 until stride)
				dot += weights.get(k * stride + j) * data.get(i * stride + j)
			var dif = (1.0 / (1.0 + math.exp(-dot))).toFloat
			if(labels.get(i * stride) == k)
				dif -= 1
			for(j <- 0 until stride)
				gradients.put(k * stride + j, gradients.get(k * stride + j) + dif * (if(j == 0) 1f else data.get(i * stride + j)))
		}
	}
}
