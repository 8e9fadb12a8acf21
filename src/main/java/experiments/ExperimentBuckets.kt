package experiments

/** Puts a user in one bucket of an experiment: the same user and experiment always land in the same bucket. */
object ExperimentBuckets {

    /** The bucket (1 to [bucketCount]) of [userId] in [experimentId]. */
    @JvmStatic
    fun bucketOf(experimentId: Int, userId: String, bucketCount: Int): Int =
        Math.floorMod("$experimentId:$userId".hashCode(), bucketCount) + 1

    /** Whether the bucket of [userId] in [experimentId] lies from [lowerBound] to [upperBound], both included. */
    @JvmStatic
    fun isInBucket(experimentId: Int, userId: String, bucketCount: Int, lowerBound: Int, upperBound: Int): Boolean =
        bucketOf(experimentId, userId, bucketCount) in lowerBound..upperBound
}
