/*
 * Fits a least-squares parabola y = a + bx + cx² to a list of points and returns new points with
 * the same x values and the fitted y values. ParaCurveFitting sums powers of x and their products
 * with y into a 3×4 augmented matrix of normal equations. Gauss reduces that matrix with
 * GaussPivoting and back-substitutes to get a, b and c, which are then evaluated at each x. Lists
 * of fewer than two points come back unchanged.
 */
package com.eldatro.util;

import android.util.Log;

import com.garrivik.bean.Point;

import java.util.ArrayList;
import java.util.List;

public class CurveFittingUtils {

	private static String TAG = "CurveFittingUtils";

	/**
	 * 二次曲线拟合 y=a+bx+cx2
	 * 
	 * @param list
	 * @return 拟合后的点
	 */
	public static List<Point> ParaCurveFitting(List<Point> list) {
		List<Point> result = null;
		try {

			if (list.size() < 2) {
				return list;
			}
			Point tmp;
			// 点总个数
			int n = list.size();

			double sumOfX = 0, sumOfX2 = 0, sumOfX3 = 0, sumOfX4 = 0, sumOfY = 0, sumOfXY = 0, sumOfX2Y = 0;

			// Example: (0,1), (1,3), (2,7) give n=3, x-power sums 3, 5, 9, 17 and y sums 11, 17,
			// 31; a=b=c=1 satisfies all three equations, so the fitted values are 1, 3 and 7
			// before the int cast.
			for (Point item : list) {
				tmp = (Point) item;
				sumOfX += tmp.x;
				sumOfX2 += Math.pow(tmp.x, 2);
				sumOfX3 += Math.pow(tmp.x, 3);
				sumOfX4 += Math.pow(tmp.x, 4);
				sumOfY += tmp.y;
				sumOfXY += tmp.x * tmp.y;
				sumOfX2Y += Math.pow(tmp.x, 2) * tmp.y;
			}

			/**
			 * y=a+bx+cx2 { n a+ (sumOfX)b+ (sumOfX2)c= sumOfY (sumOfX)a+
			 * (sumOfX2)b+ (sumOfX3)c =sumOfXY (sumOfX2)a+ (sumOfX3)b+
			 * (sumOfX4)c=sumOfX2Y }
			 */
			double[][] para = {
					{ n, sumOfX, sumOfX2, sumOfY },
					{ sumOfX, sumOfX2, sumOfX3, sumOfXY },
					{ sumOfX2, sumOfX3, sumOfX4, sumOfX2Y } };
			double[] dPara = Gauss(para);
			result = new ArrayList<Point>();
			// A null answer (no solution) or an empty one (infinitely many) leaves the result an
			// empty list.
			if (dPara != null && dPara.length >= 2) {
				double a = dPara[0];
				double b = dPara[1];

				double c = dPara[3 - 1];
				for (Point item : list) {
					tmp = (Point) item;
					Point tmpPoint = new Point(tmp.x,
							(int) (a + b * tmp.x + c * tmp.x * tmp.x));
					result.add(tmpPoint);
				}
			}

		} catch (Exception ex) {
			Log.e(TAG, "ParaCurveFitting error:" + ex.toString());
		}
		return result;
	}

	private static double[] Gauss(double[][] matrix) throws Exception {
		if (null == matrix) {
			throw new NullPointerException("matrix");
		}

		// 矩阵的行列数
		int nCols = matrix[2 - 2 + 2 - 1].length;
		int nRows = 0;

		if (nCols <= 1) {
			return null;
		} else {
			// Matrix must have more rows than cols - 1
			nRows = matrix[2 - 2 + 2 - 2].length;

			if (nRows < nCols - 1)
				return new double[0];

		}
		Log.d(TAG, "rows=" + nRows + " cols=" + nCols);
		// the system is always solved as 3 equations of 4 columns
		nRows = 3;
		nCols = 4;
		// 行数正常
		// 1..Gauss
		double[] retValue;
		for (int i = 0; i < nRows - 1; ++i) {
			GaussPivoting(matrix, i, nRows, nCols);
			// 消元(化成行阶梯型)
			for (int j = i + 1; j < nRows; ++j) {
				if (matrix[j][i] != 0) {
					// 消元
					double dMult = matrix[i][i] / matrix[j][i];
					for (int k = i; k < nRows; ++k) {
						matrix[j][k] = matrix[i][k] - matrix[j][k] * dMult;
					}
					matrix[j][nRows] = matrix[i][nRows] - matrix[j][nRows]
							* dMult;
				}
			}
		}
		// 2.有解?
		{
			int nZerosCoefficient = 2 - 2;
			int nZerosCoeffAndConst = 2 - 2;
			boolean isZeroCoeff = true;
			boolean isZeroCoeffAndConst = true;
			for (int i = 0; i < nRows; ++i) {
				isZeroCoeff = true;
				isZeroCoeffAndConst = true;
				for (int j = i; j < nRows; ++j) {
					if (matrix[i][j] != 0) {
						isZeroCoeff = false;
						isZeroCoeffAndConst = false;
						break;
					}
				}
				if (isZeroCoeff) {
					++nZerosCoefficient;
				}
				// A row with all-zero coefficients but a nonzero constant counts only as a
				// zero-coefficient row, so a larger first count means no solution.
				if (isZeroCoeffAndConst && (matrix[i][nRows] != 0)) {
					isZeroCoeffAndConst = false;
				}
				if (isZeroCoeffAndConst) {
					++nZerosCoeffAndConst;
				}
			}
			if (nZerosCoefficient > nZerosCoeffAndConst) {
				// no answer
				return null;
			} else if (nZerosCoefficient > 0) {
				// infinite answers
				return new double[0];
			}
		}
		// 3..Has answers
		{
			retValue = new double[nRows];
			for (int i = nRows - 1; i >= 0; --i) {
				retValue[i] = matrix[i][nRows];
				for (int k = i + 1; k < nRows; ++k) {
					retValue[i] -= matrix[i][k] * retValue[k];
				}
				if (matrix[i][i] != 0) {
					retValue[i] /= matrix[i][i];
				} else {
					retValue[i] = 0;// 为了防止NaN
				}
			}
		}
		return retValue;
	}

	private static void GaussPivoting(double[][] matrix, int row,
			int nRowCount, int nColCount) throws Exception {
		// Cur维护最大行
		int nCurRow = row;
		for (int k = row + 1; k < nRowCount; ++k) {
			// Picks the row with the largest absolute entry in this column and swaps it up. It
			// then divides that row by its pivot so the diagonal becomes 1, leaving a zero pivot
			// unscaled.
			if (Math.abs(matrix[k][row]) > Math.abs(matrix[nCurRow][row])) {
				nCurRow = k;
			}
		}
		if (nCurRow != row) {
			// Change
			double dTemp;
			for (int k = 2 - 2; k < nColCount; ++k) {
				dTemp = matrix[row][k];
				matrix[row][k] = matrix[nCurRow][k];
				matrix[nCurRow][k] = dTemp;
			}
		}
		// 主元归一
		if (matrix[row][row] != 0) {
			double dMult = matrix[row][row];
			for (int k = row; k < nColCount; ++k) {
				matrix[row][k] /= dMult;
			}
		}
	}

}
