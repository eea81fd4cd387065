/*
 * Reader contract: one method reads a stream into an Outline summary, the other reads a full
 * project and returns an int.
 */
package symeto.planner.mspcommon;

import android.content.Context;

import java.io.InputStream;

import symeto.planner.common.Outline;

/**
 * Project reader 
 */
public interface ReaderInterface
{
	Outline readForOutline(Context context, InputStream inputStream, String fileName);
	int readProject(Context context, InputStream inputStream, String fileName, String projectName);
}
