package com.jalberia.spark.example

import java.io.File

import com.jalberia.spark.base.SparkBase
import com.typesafe.config.ConfigFactory

import scala.collection.JavaConversions._

// args(0): the HOCON job file, args(1): "local" to run on local threads, args(2..): the values of ${1}, ${2}...
object SqlJob extends SparkBase {

  def main(args: Array[String]): Unit = {
    val config = ConfigFactory.parseFile(new File(args(0)))
    initDBConfig(config.getConfig("db2"), config.getConfig("elasticsearch"), config.getConfig("phoenix"))
    val sc = createSparkContext("SqlJob", args(1) == "local")
    val hiveContext = getHiveSqlContext(sc)
    handleInputFromOneConfig(sc, hiveContext, config.getConfigList("input").toList, args)
    handleSql(hiveContext, hiveContext, config.getConfigList("sql").toList, args)
    sc.stop()
  }
}
