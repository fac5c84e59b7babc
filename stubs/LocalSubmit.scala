// Stand-in for what spark-submit on a Java 8 cluster gives a job: java.version read as 1.x and a
// URLClassLoader as the thread's context loader (HiveContext collects Hive's jars from it). Then it
// calls the main of the class named in args(0) with the other args.
object LocalSubmit {
  def prepare(): Unit = {
    System.setProperty("java.version", "1.8.0")
    val urls = sys.props("java.class.path").split(java.io.File.pathSeparator).map(new java.io.File(_).toURI.toURL)
    Thread.currentThread.setContextClassLoader(new java.net.URLClassLoader(urls, getClass.getClassLoader))
  }

  def main(args: Array[String]): Unit = {
    prepare()
    Class.forName(args(0)).getMethod("main", classOf[Array[String]]).invoke(null, args.tail)
  }
}
