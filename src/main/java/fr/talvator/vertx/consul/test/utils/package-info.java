/**
 * Declares this Vert.x codegen module and group package, documented in index.adoc.
 */
@ModuleGen(name = "vertx-consul-tests-utils", groupPackage = "fr.talvator.vertx.consul.test.utils")
@Document(fileName = "index.adoc")
package fr.talvator.vertx.consul.test.utils;

import io.vertx.codegen.annotations.ModuleGen;
import io.vertx.docgen.Document;
