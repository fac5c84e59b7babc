/*
 * Builds Spark jobs driven by Typesafe Config: it creates the SparkContext and SQL contexts,
 * registers DB2, Elasticsearch, Phoenix or HDFS sources as uppercase temp tables, then runs a list
 * of SQL statements and writes each result to HDFS, Phoenix, a cached table, Hive or
 * Elasticsearch. Every config string first passes through getFixOutterString, so job arguments
 * fill ${n} placeholders. Connection settings come either from each input's own info block or from
 * the shared configs set by initDBConfig. That call must come before handleInputFromOneConfig or
 * any Phoenix or Elasticsearch output, or the null fields are dereferenced.
 */
package com.jalberia.spark.base

import org.apache.hadoop.conf.Configuration
import org.apache.phoenix.spark._
import org.apache.spark.{SparkConf, SparkContext}
import org.apache.spark.sql._
import org.apache.spark.sql.types._
import org.apache.spark.sql.hive.HiveContext
import org.elasticsearch.spark._

import scala.collection.JavaConversions._
import scala.collection.JavaConverters._

import com.typesafe.config.Config

trait SparkBase extends Serializable {

  //config
  var db2Config: Config = null
  /**
   * Holds the Elasticsearch connection block, which must contain nodes, port and pushdown.
   */
  var esConfig: Config = null
  /**
   * Holds the Phoenix connection block, which must contain zk-url.
   */
  var phoenixConfig: Config = null

  //init DB config
  def initDBConfig(db2: Config, es: Config, phoenix: Config) = {
    db2Config = db2
    esConfig = es
    phoenixConfig = phoenix
  }

  // create spark context
  def createSparkContext(jobName: String, isLocal: Boolean = false): SparkContext = {
    // The master is set only for local runs; otherwise it must come from the launcher.
    val conf = new SparkConf()
    conf.setAppName(jobName)
    if (isLocal) {
      conf.setMaster("local[2]")
    }
    conf.set("spark.serializer", "org.apache.spark.serializer.KryoSerializer")
    new SparkContext(conf)
  }

  // replace ${n} placeholders with args(n + 1)
  def getFixOutterString(value: String, args: Array[String]): String = {
    // Placeholders are replaced one after another, so with args ("a","b","x","y") ${1} becomes "x"
    // and ${2} becomes "y". args(0) and args(1) are never substituted, placeholders with no
    // matching argument stay in the text, and a substituted value that itself contains a later
    // placeholder is replaced too.
    var result = value
    (2 until args.size).map { index =>
      result = result.replace("${" + (index - 1) + "}", args(index))
    }
    result
  }

  // create hive sql context
  def getHiveSqlContext(sc: SparkContext): HiveContext = {
    new HiveContext(sc)
  }

  // create sql context
  def getSqlContext(sc: SparkContext): SQLContext = {
    new SQLContext(sc)
  }

  // create DB2 input table as DF
  def createDB2InputDF(sqlContext: SQLContext, dbConfig: Config, inputConfig: Config, args: Array[String]): Unit = {
    //DB2
    val options = Map(
      "url" -> getFixOutterString(dbConfig.getString("url"), args),
      "driver" -> "com.ibm.db2.jcc.DB2Driver",
      "dbtable" -> getFixOutterString(inputConfig.getString("table"), args))
    val db2DF = sqlContext.load("jdbc", options)
    // Table names are uppercased so SQL statements must refer to them in uppercase.
    val tableName = getFixOutterString(inputConfig.getString("table-name"), args).toUpperCase()
    db2DF.registerTempTable(tableName)
  }

  // create ES input table as DF
  def createESInputDF(sqlContext: SQLContext, dbConfig: Config, inputConfig: Config, args: Array[String]): Unit = {
    //ES search
    val path = getFixOutterString(inputConfig.getString("path"), args)
    val nodes = getFixOutterString(dbConfig.getString("nodes"), args)
    val port = getFixOutterString(dbConfig.getString("port"), args)
    val pushdown = getFixOutterString(dbConfig.getString("pushdown"), args)
    val options = Map(
      "path" -> path.toLowerCase(),
      "pushdown" -> pushdown,
      "es.nodes" -> nodes,
      "es.port" -> port)
    val esDF = sqlContext.load("org.elasticsearch.spark.sql", options)
    val tableName = getFixOutterString(inputConfig.getString("table-name"), args).toUpperCase()
    esDF.registerTempTable(tableName)
  }

  // create phoenix input table as DF
  def createPhoenixInputDF(sqlContext: SQLContext, dbConfig: Config, inputConfig: Config, args: Array[String]) = {
    //Phoenix
    val configuration = new Configuration()
    configuration.set("hbase.zookeeper.quorum", getFixOutterString(dbConfig.getString("zk-url"), args));

    val table = getFixOutterString(inputConfig.getString("table"), args).toUpperCase()
    val columns = inputConfig.getStringList("columns").map { x => x.toUpperCase() }

    // Only the listed columns, uppercased to match Phoenix identifiers, are read through the given
    // ZooKeeper quorum.
    val df = sqlContext.phoenixTableAsDataFrame(
      table, columns, conf = configuration)
    val tableName = getFixOutterString(inputConfig.getString("table-name"), args).toUpperCase()
    df.registerTempTable(tableName)
    // Caching the table lets later SQL reuse the loaded Phoenix data instead of rereading it.
    sqlContext.sql("CACHE TABLE " + tableName)
  }

  // create HDFS input table as DF
  def createHDFSInputDF(sc: SparkContext, sqlContext: SQLContext, config: Config, args: Array[String]): Unit = {
    //HDFS
    val infoConfig = config.getConfig("info")
    val spliter = getFixOutterString(infoConfig.getString("spliter"), args)
    // Each header entry has the form name:type, and the type picks both the column's schema and
    // how its text is parsed; any type besides string, integer, long or double throws a
    // MatchError.
    val headers = infoConfig.getStringList("headrs").map { x => x.split(":") }
    val types = headers.map(x => x(1))

    val schemaType = headers.map { infos =>
      infos(1) match {
        case "string"  => StructField(infos(0).toUpperCase(), StringType, nullable = true)
        case "integer" => StructField(infos(0).toUpperCase(), IntegerType, nullable = true)
        case "long"    => StructField(infos(0).toUpperCase(), LongType, nullable = true)
        case "double"  => StructField(infos(0).toUpperCase(), DoubleType, nullable = true)

      }
    }
    val schema = StructType(schemaType)

    // The split limit of -1 keeps trailing empty fields, and lines whose field count differs from
    // the header count are dropped. The separator is a regex, so characters such as | must be
    // escaped. With separator "," and headers id:integer and name:string, the line "7," gives
    // Row(7, "").
    val rows = sc.textFile(getFixOutterString(infoConfig.getString("path"), args)).map(_.split(spliter, -1))
      .filter(x => x.length == headers.size)
      .map(datas => {
        val row = (0 until headers.size).map { index =>
          types(index) match {
            case "string"  => datas(index)
            // An empty field or the literal "null" becomes a SQL null for numeric columns, while
            // string columns keep such text as it is; unparsable numbers throw when the task runs.
            case "integer" => if (datas(index) == "" || datas(index) == "null") null else datas(index).toInt
            case "long"    => if (datas(index) == "" || datas(index) == "null") null else datas(index).toLong
            case "double"  => if (datas(index) == "" || datas(index) == "null") null else datas(index).toDouble
          }
        }
        Row(row.asJava: _*)
      })

    val formatDf = sqlContext.createDataFrame(rows, schema)

    formatDf.registerTempTable(getFixOutterString(config.getString("table-name"), args).toUpperCase())
  }

  // handle all input config
  def handleInput(sc: SparkContext, sqlContext: SQLContext, configs: List[Config], args: Array[String]): Unit = {
    configs.foreach { config =>
      getFixOutterString(config.getString("type"), args) match {
        // Here the same info block supplies both the connection settings and the table settings,
        // unlike handleInputFromOneConfig.
        case "db2"           => createDB2InputDF(sqlContext, config.getConfig("info"), config.getConfig("info"), args)
        case "elasticsearch" => createESInputDF(sqlContext, config.getConfig("info"), config.getConfig("info"), args)
        case "hdfs"          => createHDFSInputDF(sc, sqlContext, config, args)
        case "phoenix"       => createPhoenixInputDF(sqlContext, config.getConfig("info"), config.getConfig("info"), args)
      }
    }
  }

  // handle all input config, using the shared DB configs
  def handleInputFromOneConfig(sc: SparkContext, sqlContext: SQLContext, configs: List[Config], args: Array[String]): Unit = {
    configs.foreach { config =>
      getFixOutterString(config.getString("type"), args) match {
        // The connection comes from the shared configs set by initDBConfig, while table details
        // come from each entry's info block.
        case "db2"           => createDB2InputDF(sqlContext, db2Config, config.getConfig("info"), args)
        case "elasticsearch" => createESInputDF(sqlContext, esConfig, config.getConfig("info"), args)
        case "hdfs"          => createHDFSInputDF(sc, sqlContext, config, args)
        case "phoenix"       => createPhoenixInputDF(sqlContext, phoenixConfig, config.getConfig("info"), args)
      }
    }
  }

  // handle sql list
  def handleSql(sqlContext: SQLContext, hiveContext: HiveContext, sqls: List[Config], args: Array[String]): List[Any] = {
    sqls.map { sqlConfig =>
      val sqlCommand = getFixOutterString(sqlConfig.getString("sql"), args)
      // Every statement runs through hiveContext, in list order, so a result cached by an earlier
      // entry can be queried by a later one.
      val output = hiveContext.sql(sqlCommand)
      val outputConf = sqlConfig.getConfig("output")

      getFixOutterString(outputConf.getString("type"), args) match {
        case "hdfs" => {
          // Each row's fields are joined with the configured separator into one text line.
          output.map { x => x.mkString(getFixOutterString(outputConf.getString("spliter"), args)) }
            .saveAsTextFile(getFixOutterString(outputConf.getString("path"), args))
        }
        case "phoenix" => {
          // Overwrite mode is used, and the ZooKeeper URL comes from the shared phoenixConfig.
          output.save("org.apache.phoenix.spark", SaveMode.Overwrite, Map(
            "table" -> getFixOutterString(outputConf.getString("table"), args).toUpperCase(),
            "zkUrl" -> getFixOutterString(phoenixConfig.getString("zk-url"), args)))
        }
        case "cache" => {
          // Unlike input tables, this name is not uppercased.
          val tableName = getFixOutterString(outputConf.getString("table"), args)
          output.registerTempTable(tableName)
          hiveContext.sql("CACHE TABLE " + tableName)
        }
        case "hive" => {
          val tableName = getFixOutterString(outputConf.getString("table"), args)
          // insertInto writes into an existing Hive table, matching columns by position.
          output.insertInto(tableName)
        }
        case "elasticsearch" => {
          // es.nodes combines the shared nodes and port settings into host:port form.
          val esConf = Map("es.nodes" -> (getFixOutterString(esConfig.getString("nodes"), args)
            + ":" + getFixOutterString(esConfig.getString("port"), args)),
            "es.resource" -> getFixOutterString(outputConf.getString("path"), args),
            "es.write.operation" -> "upsert",
            "es.mapping.id" -> "Row_Key",
            "es.http.timeout" -> "120s")

          val keys = outputConf.getStringList("keys")
          val values = outputConf.getStringList("values")
          val vLen = values.length
          // Column i of the result is stored under the field name values(i), and null columns are
          // left out of the document.
          val esRdd = output.map { data =>
            var doc = Map[String, Any]()
            for { i <- 0 until vLen } {
              if (data.get(i) != null) {
                doc += (values(i) -> data.get(i))
              }
            }
            // Row_Key joins the key fields' values with no separator, so keys ["A","B"] with A="1"
            // and B="23" give "123". A key whose column is null adds nothing. Row_Key is the document
            // id, so later upserts replace the same document.
            doc += ("Row_Key" -> keys.map { x => Option(data.get(values.indexOf(x))).getOrElse("") }.mkString(""))
            doc
          }
          esRdd.filter {
            _.nonEmpty
          }.saveToEs(esConf)
        }
      }
    }
  }

}
