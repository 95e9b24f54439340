// Stand-in for HDFS, which this machine does not have: a Hadoop FileSystem that serves hdfs:/// paths
// from the local disk. spark-submit's stand-in registers it as fs.hdfs.impl.
package stubs

import java.net.URI

import org.apache.hadoop.fs.RawLocalFileSystem

class LocalHdfs extends RawLocalFileSystem {
  override def getUri: URI = URI.create("hdfs:///")
}
