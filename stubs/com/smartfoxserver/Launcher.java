/*
 * Stand-in for the game-server host (not available here): does the host's part of deploying the
 * web layer. It creates the stand-in engine, then starts an embedded Tomcat on -Dsfs3.port
 * (default 8080) whose root context scans the compiled classes for their @WebFilter, @WebServlet,
 * @MultipartConfig and @ServerEndpoint annotations. The context loads classes parent first, so the
 * web layer and this launcher share the stand-in singletons.
 */
package com.smartfoxserver;

import com.smartfoxserver.bitswarm.core.BitSwarmEngine;

import java.io.File;
import java.nio.file.Files;

import org.apache.catalina.WebResourceRoot;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.webresources.DirResourceSet;
import org.apache.catalina.webresources.StandardRoot;

public class Launcher
{
	public static void main(String[] args) throws Exception
	{
		start(Integer.getInteger("sfs3.port", 8080)).getServer().await();
	}

	public static Tomcat start(int port) throws Exception
	{
		BitSwarmEngine.getInstance();

		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(Files.createTempDirectory("sfs3-tomcat").toString());
		tomcat.setPort(port);
		tomcat.getConnector();
		tomcat.setAddDefaultWebXmlToWebapp(false);

		StandardContext ctx = (StandardContext) tomcat.addWebapp("", Files.createTempDirectory("sfs3-docbase").toString());
		ctx.setParentClassLoader(Launcher.class.getClassLoader());
		ctx.setDelegate(true);
		// The default servlet that a deployed webapp has: without a servlet for /websocket the
		// upgrade request would end in 404 before the websocket filter sees it.
		Tomcat.addServlet(ctx, "default", "org.apache.catalina.servlets.DefaultServlet");
		ctx.addServletMappingDecoded("/", "default");

		String classes = new File(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getAbsolutePath();
		WebResourceRoot resources = new StandardRoot(ctx);
		resources.addPreResources(new DirResourceSet(resources, "/WEB-INF/classes", classes, "/"));
		ctx.setResources(resources);

		tomcat.start();
		return tomcat;
	}
}
