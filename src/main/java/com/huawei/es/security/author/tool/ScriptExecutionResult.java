/*
 * Holds the exit code, output text and error text of a script run, and serializes them under
 * Hadoop's Writable contract.
 */
package com.huawei.es.security.author.tool;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableUtils;

public class ScriptExecutionResult implements Writable {

    private int exitCode;
    private String output;
    private String errMsg;

    /**
     * Lets an empty instance be created and then filled by readFields.
     */
    public ScriptExecutionResult() {}

    public ScriptExecutionResult(int exitCode, String output, String errMsg) {
        this.exitCode = exitCode;
        this.output = output;
        this.errMsg = errMsg;
    }

    /**
     * Get exitCode.<br>
     * 
     * @return int exitCode
     */
    public int getExitCode() {
        return exitCode;
    }

    /**
     * Get output.<br>
     * 
     * @return String output
     */
    public String getOutput() {
        return output;
    }

    /**
     * Get errMsg.<br>
     * 
     * @return String errMsg
     */
    public String getErrMsg() {
        return errMsg;
    }

    @Override
    public String toString() {
        return "ScriptExecutionResult [exitCode=" + exitCode + ", output=" + output + ", errMsg="
                + errMsg + "]";
    }

    @Override
    public void readFields(DataInput datainput) throws IOException {
        // Fields must be read in the order write emits them: the int exit code, then output, then
        // the error message. Changing the order on one side alone misaligns every field after it.
        this.exitCode = datainput.readInt();
        this.output = WritableUtils.readString(datainput);
        this.errMsg = WritableUtils.readString(datainput);
    }

    @Override
    public void write(DataOutput dataoutput) throws IOException {
        dataoutput.writeInt(exitCode);
        WritableUtils.writeString(dataoutput, output);
        WritableUtils.writeString(dataoutput, errMsg);
    }

}
