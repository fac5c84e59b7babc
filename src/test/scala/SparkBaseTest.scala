/*
 * Unit tests for SparkBase's placeholder filling, text-file input and the hdfs, cache and hive
 * outputs. They all run on the context in Shared. Shared also registers PEOPLE from
 * example/people.txt before any test runs, and the tests query that table by name.
 */
import java.io.File
import java.nio.file.Files

import com.jalberia.spark.base.SparkBase
import com.typesafe.config.{Config, ConfigFactory}
import org.apache.spark.sql.Row
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConversions._

// One SparkContext and HiveContext for all test classes, set up as SqlJob does with example/job.conf,
// its PEOPLE table loaded from example/people.txt.
object Shared extends SparkBase {
  // This has to run before the contexts are created, so that HiveContext finds the class loader it
  // expects.
  LocalSubmit.prepare()
  @transient val sc = createSparkContext("test", isLocal = true)
  @transient val hive = getHiveSqlContext(sc)
  val job = ConfigFactory.parseFile(new File("example/job.conf"))
  /**
   * Placeholder ${1} is args(2), here the people file.
   */
  val peopleArgs = Array("job.conf", "local", "example/people.txt")
  initDBConfig(job.getConfig("db2"), job.getConfig("elasticsearch"), job.getConfig("phoenix"))
  handleInputFromOneConfig(sc, hive, job.getConfigList("input").toList, peopleArgs)

  /**
   * The snippets are wrapped in a HOCON list, so one string can hold several objects back to back.
   */
  def configs(hocon: String): List[Config] = ConfigFactory.parseString("l = [" + hocon + "]").getConfigList("l").toList
  def rows(sql: String): Set[Row] = hive.sql(sql).collect().toSet
}

class SparkBaseTest {
  import Shared._

  @Test def fillsPlaceholdersFromArgs(): Unit =
    // ${1} takes args(2) literally, so its $ and backslash are kept. ${3} has no matching arg and
    // stays as it is.
    assertEquals("a$1\\/b/${3}", getFixOutterString("${1}/${2}/${3}", Array("job.conf", "local", "a$1\\", "b")))

  @Test def makesLocalContext(): Unit = assertEquals("local[2]", sc.master)

  @Test def loadsTypedTextFileDroppingBadLines(): Unit = {
    val sqlContext = getSqlContext(sc)
    // A fresh SqlContext gets its own PEOPLE, and only the four well-formed lines of the file
    // survive.
    handleInput(sc, sqlContext, job.getConfigList("input").toList, peopleArgs)
    assertEquals(Set(Row("ann", 34, 7.5), Row("bob", 12, 9.0), Row("cid", null, 3.25), Row("dee", 51, null)),
      sqlContext.sql("SELECT * FROM PEOPLE").collect().toSet)
  }

  /**
   * An unmatched type throws MatchError rather than being skipped.
   */
  @Test(expected = classOf[MatchError]) def unknownInputTypeFails(): Unit =
    handleInput(sc, hive, configs("{ type = xml }"), peopleArgs)

  @Test def writesTextFile(): Unit = {
    val path = Files.createTempDirectory("out").toString + "/people"
    handleSql(hive, hive, configs("""{ sql = "SELECT name, age FROM PEOPLE", output { type = hdfs, spliter = "|", path = "${1}" } }"""),
      Array("job.conf", "local", path))
    // Columns are joined with the spliter, and cid's null age is written as the text null.
    assertEquals(Set("ann|34", "bob|12", "cid|null", "dee|51"), sc.textFile(path).collect().toSet)
  }

  @Test def cachesResultAsTable(): Unit = {
    handleSql(hive, hive, configs("{ sql = \"SELECT name FROM PEOPLE WHERE age IS NULL\", output { type = cache, table = no_age } }"), peopleArgs)
    assertTrue(hive.isCached("no_age"))
    assertEquals(Set(Row("cid")), rows("SELECT * FROM no_age"))
  }

  @Test def insertsIntoHiveTable(): Unit = {
    // Dropping and recreating the table keeps rows from earlier runs out of the result.
    hive.sql("DROP TABLE IF EXISTS hive_people")
    hive.sql("CREATE TABLE hive_people (name STRING, age INT)")
    handleSql(hive, hive, configs("{ sql = \"SELECT name, age FROM PEOPLE\", output { type = hive, table = hive_people } }"), peopleArgs)
    assertEquals(Set(Row("ann", 34), Row("bob", 12), Row("cid", null), Row("dee", 51)), rows("SELECT * FROM hive_people"))
  }
}
