/*
 * Copies each file under the input folder to the same relative path under the output folder,
 * leaving out lines whose second tab-separated field is 4. main parses the two required options
 * into the static fields, then walks the input tree, and the anonymous visitor reads those fields
 * to map and filter each file.
 */
package welvalio;

import java.io.IOException;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class WelvaLio {

	/**
	 * main sets these before the walk; getHelpMessage reads options, so it works only after main
	 * has built them.
	 */
	private static Options options;
	private static CommandLine commandLine;
	private static Pattern regexp;
	private static Path inPath, outPath;

	public static void main(String[] args) throws IOException {
		try {
			options = new Options();

			Option input = new Option("i", "input", true, "Input folder");
			input.setRequired(true);
			options.addOption(input);

			Option output = new Option("o", "output", true, "Output folder");
			output.setRequired(true);
			options.addOption(output);

			CommandLineParser parser = new DefaultParser();
			commandLine = parser.parse(options, args);
			// A value with characters not allowed in a URI, such as a space, throws
			// URISyntaxException and ends in the usage text.
			inPath = Paths.get(new URI("file:///"+commandLine.getOptionValue('i')));
			outPath = Paths.get(new URI("file:///"+commandLine.getOptionValue('o')));

			Files.walkFileTree(inPath, new FileVisitor() {

				@Override
				public FileVisitResult preVisitDirectory(Object dir, BasicFileAttributes attrs) throws IOException {
					return FileVisitResult.CONTINUE;
				}

				@Override
				public FileVisitResult visitFile(Object path, BasicFileAttributes attrs) throws IOException {
					Path p = (Path) path;
					// For input /data and file /data/x/y.txt, this gives output/x/y.txt.
					Path newPath = outPath.resolve(inPath.relativize(p));

					// The writer opens with CREATE but without TRUNCATE_EXISTING, so an older,
					// longer file would keep its tail unless deleted first.
					if (newPath.toFile().exists())
						newPath.toFile().delete();
					else
						newPath.getParent().toFile().mkdirs();

					// ISO-8859-1 on both sides keeps the bytes of text in any charset.
					try (Writer writer = Files.newBufferedWriter(newPath, StandardCharsets.ISO_8859_1, StandardOpenOption.CREATE);
							Stream<String> lines = Files.lines(p, StandardCharsets.ISO_8859_1)) {
						// drop lines whose second tab-separated field is "4"
						lines.filter((String line) -> {
							// With no tab, indexOf gives -1 and startsWith is false, so the line
							// is kept; "a\t4" with no following tab is kept too.
							return !line.startsWith("\t4\t", line.indexOf('\t'));
						}).forEach(l -> {
							try {
								writer.write(l+"\n");
							} catch (IOException e) {
								// A failed write is only reported, and the walk goes on.
								System.err.println("Error while printing to "+newPath);
							}
						});
					}

					return FileVisitResult.CONTINUE;
				}

				@Override
				public FileVisitResult visitFileFailed(Object file, IOException exc) throws IOException {
					// Rethrowing stops the walk and leaves main with the IOException.
					throw exc;
				}

				@Override
				public FileVisitResult postVisitDirectory(Object dir, IOException exc) throws IOException {
					return FileVisitResult.CONTINUE;
				}

			});

		} catch (ParseException | URISyntaxException e) {
			System.err.println(getHelpMessage());
		}

	}

	private static String getHelpMessage() {
		// Each option becomes a line such as "\t-i --input\tInput folder [required]".
		return "Usage:\n"+
			options.getOptions().stream()
				.map(o -> 
					"\t-"+
					o.getOpt()+
					" --"+
					o.getLongOpt()+
					"\t"+
					o.getDescription()+
					(o.isRequired()?" [required]":" [optional]")
				).collect(Collectors.joining("\n"));
	}

}
