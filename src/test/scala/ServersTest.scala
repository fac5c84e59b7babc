/*
 * Checks SparkBase's database inputs and outputs against live DB2, Elasticsearch and Phoenix
 * servers, with the connection settings taken from the shared job config. Each test first puts
 * known rows in place, through plain JDBC or a first handleSql run. It then reads them back
 * through the Spark side and compares them as sets of Rows, so row order does not matter. The
 * shared context and its PEOPLE table come from Shared.
 */
import java.sql.{Connection, DriverManager, Types}

import org.apache.spark.sql.Row
import org.junit.Assert._
import org.junit.Test

import scala.io.Source
import scala.util.Try

// Runs against the servers of stubs/servers, at the settings of example/job.conf.
class ServersTest {
  import Shared._

  // Rows ("ann", 34, 7.5) and ("cid", NULL, 3.25) of (name, age, score), as parameters.
  def insertPeople(connection: Connection, insert: String): Unit = {
    val statement = connection.prepareStatement(insert)
    // Each execute inserts one row as soon as its parameters are set, so the second row reuses the
    // same statement with new values.
    statement.setString(1, "ann"); statement.setInt(2, 34); statement.setDouble(3, 7.5); statement.execute()
    statement.setString(1, "cid"); statement.setNull(2, Types.INTEGER); statement.setDouble(3, 3.25); statement.execute()
  }

  def phoenix(): Connection = {
    val connection = DriverManager.getConnection("jdbc:phoenix:" + job.getString("phoenix.zk-url"))
    for (table <- Seq("PEOPLE_IN", "PEOPLE_OUT"))
      // IF NOT EXISTS lets both Phoenix tests call this in any order; NAME as primary key makes
      // repeated upserts overwrite rows rather than add them.
      connection.createStatement.execute("CREATE TABLE IF NOT EXISTS " + table + " (NAME VARCHAR PRIMARY KEY, AGE INTEGER, SCORE DOUBLE)")
    connection
  }

  @Test def loadsDb2Table(): Unit = {
    val url = job.getString("db2.url")
    // Appends create=true to the database name, so this setup connection can make the database if
    // it is missing; the job input below is still given the plain url as ${1}.
    val db2 = DriverManager.getConnection(url.replace("testdb", "\"testdb;create=true\""))
    // Try swallows the failure when the table does not exist yet.
    Try(db2.createStatement.execute("DROP TABLE people"))
    db2.createStatement.execute("CREATE TABLE people (name VARCHAR(9), age INTEGER, score DOUBLE)")
    insertPeople(db2, "INSERT INTO people VALUES (?, ?, ?)")
    val sqlContext = getSqlContext(sc)
    // With case sensitivity on, querying DB2_PEOPLE only works if the input registers its table
    // under an upper-cased name.
    sqlContext.setConf("spark.sql.caseSensitive", "true")
    handleInput(sc, sqlContext, configs("""{ type = db2, info { url = "${1}", table = people, table-name = db2_people } }"""),
      Array("job.conf", "local", url))
    assertEquals(Set(Row("ann", 34, 7.5), Row("cid", null, 3.25)), sqlContext.sql("SELECT * FROM DB2_PEOPLE").collect().toSet)
  }

  @Test def upsertsAndReadsElasticsearchDocuments(): Unit = {
    // A nanoTime suffix gives each run a fresh index as ${2}, so documents from earlier runs
    // cannot affect the result.
    val args = Array("job.conf", "local", "ann", "people" + System.nanoTime)
    handleSql(hive, hive, configs("""{ sql = "SELECT name, age, score, CAST(NULL AS STRING) AS gone FROM PEOPLE WHERE score > 3",
        output { type = elasticsearch, path = "${2}/doc", keys = [name, age], values = [name, age, score, gone] } }
      { sql = "SELECT name, age, score + 1 FROM PEOPLE WHERE name = '${1}'",
        output { type = elasticsearch, path = "${2}/doc", keys = [name, age], values = [name, age, score] } }"""), args)
    handleInputFromOneConfig(sc, hive, configs("""{ type = elasticsearch, info { path = "${2}/doc", table-name = es_people } }"""), args)
    // Keys join name and age: "ann"+34 gives ann34, while cid's null age leaves just cid. The
    // second statement upserts ann34 with 7.5+1 = 8.5, and scores come back as floats.
    assertEquals(Set(Row("ann34", 8.5f), Row("bob12", 9.0f), Row("cid", 3.25f)), rows("SELECT Row_Key, score FROM ES_PEOPLE"))
    val es = job.getConfig("elasticsearch")
    // bob12 was written with gone = NULL, so the raw document must not carry that field at all.
    assertFalse(Source.fromURL(s"http://${es.getString("nodes")}:${es.getString("port")}/${args(3)}/doc/bob12").mkString.contains("gone"))
  }

  @Test def loadsCachedPhoenixColumns(): Unit = {
    val connection = phoenix()
    insertPeople(connection, "UPSERT INTO PEOPLE_IN VALUES (?, ?, ?)")
    // Commit so the rows are visible to Spark's separate read.
    connection.commit()
    handleInputFromOneConfig(sc, hive, configs("{ type = phoenix, info { table = people_in, columns = [name, age], table-name = phoenix_people } }"), peopleArgs)
    assertTrue(hive.isCached("PHOENIX_PEOPLE"))
    // Only the listed columns are loaded, so each Row has two fields.
    assertEquals(Set(Row("ann", 34), Row("cid", null)), rows("SELECT * FROM PHOENIX_PEOPLE"))
  }

  @Test def upsertsIntoPhoenixTable(): Unit = {
    val connection = phoenix()
    handleSql(hive, hive, configs("{ sql = \"SELECT name, age, score FROM PEOPLE\", output { type = phoenix, table = people_out } }"), peopleArgs)
    val result = connection.createStatement.executeQuery("SELECT * FROM PEOPLE_OUT")
    assertEquals(Set(Row("ann", 34, 7.5), Row("bob", 12, 9.0), Row("cid", null, 3.25), Row("dee", 51, null)),
      Iterator.continually(result).takeWhile(_.next).map(r => Row(r.getObject(1), r.getObject(2), r.getObject(3))).toSet)
  }
}
