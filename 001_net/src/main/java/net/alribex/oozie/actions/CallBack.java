/*
 * Parses the -url and -state command-line options with Commons CLI and prints both values. main
 * runs the two steps in order, because doCallBack only reads the fields that processInput fills.
 */
package net.alribex.oozie.actions;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;

public class CallBack {

    String url;
    String state;

    public void processInput(String[] args) throws Exception {

        Option help = new Option("help", "print this message");

        // OptionBuilder keeps static builder state, so each group of calls must end with create
        // before the next option starts.
        OptionBuilder.withArgName("call back url");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("call back url");
        Option urlOpt = OptionBuilder.create("url");
        OptionBuilder.withArgName("state variable");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("string representation of state variable");
        Option stateOpt = OptionBuilder.create("state");

        // create the options
        Options options = new Options();
        options.addOption(urlOpt);
        options.addOption(help);
        options.addOption(stateOpt);



        // create the parser
        CommandLineParser parser = new GnuParser();

        // parse the command line arguments
        CommandLine cmd = parser.parse(options, args);

        // -help prints the usage text under the name HBaseLoad and exits the JVM with status 1
        // without parsing further.
        if (cmd.hasOption("help")) {
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp("HBaseLoad", options);
            System.exit(1);
        }
  

        // An option left out of the command line yields null here, and doCallBack then prints
        // null.
        state = cmd.getOptionValue(stateOpt.getOpt());
        url = cmd.getOptionValue(urlOpt.getOpt());


    }

    public void doCallBack(){
        System.out.println("Callback url: " + url);
        System.out.println("Callback state: " + state);
    }

    public static void main(String[] args) throws Exception{
        CallBack cb = new CallBack();
        cb.processInput(args);
        cb.doCallBack();
    }
}
