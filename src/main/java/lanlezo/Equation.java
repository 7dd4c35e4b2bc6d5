/*
 * Holds one linear equation whose terms refer to its host object's variables, and solves the whole
 * group of equations coupled to it as one linear system. solveWith starts a solve: collectTerms
 * runs each equation's code through the applet to get its coefficients, then follows shared values
 * and connector networks (collectDependent) to gather every coupled equation and value.
 * solveSystem lays every value element out as a matrix column, merges linked values into shared
 * columns, adds link and pinning rows, and calls eliminate. If eliminate fails, it retries with
 * one unknown pinned to zero. It then either prints the equations with an error or writes the
 * results back and refreshes the changed values. The inProgress and solved flags, the 0x80 bit of
 * ValueData flags and ValueData slot carry state between these calls.
 */
package lanlezo;

import java.io.DataInputStream;
import java.io.IOException;

//===================================================================
///*　方程式ルーチン　*/
//===================================================================
public class Equation{
  /**
   * Host whose tables (varRefs, varNames, equations, applet) resolve this equation's term
   * references; the copy constructor binds the copy to a new host.
   */
  SimObject model;
  /**
   * inProgress stops re-entry while the graph is walked and makes a nested solveWith only store
   * coefficients; solved says coefficients for the current pass are present. solveWith clears both
   * on every collected equation.
   */
  boolean inProgress,solved;
  /**
   * For each term this holds the coefficient, then one subscript per dimension of the term's
   * variable; the constant right-hand side comes after the last term. Example: scalar x and 2-D
   * array a give [cx, ca, i, j, rhs].
   */
  double coefficients[];
  int coefCount;
  /**
   * The low 24 bits index the host's variables (varRefs is read at that index plus one). Bit
   * 0x1000000 marks a fixed term, which gets its own column and a link row.
   */
  int termRefs[];
  int index;

  public Equation(SimObject host){
    model=host;
    inProgress=false;
    solved=false;
    termRefs=null;
    coefCount=0;
    coefficients=null;
  }

  /**
   * termRefs is shared with source, while coefficients gets its own array, so a later solve on one
   * copy leaves the other's coefficients alone.
   */
  public Equation(SimObject host,Equation source){
    model=host;
    inProgress=source.inProgress;
    solved=source.solved;
    termRefs=source.termRefs;
    coefCount=source.coefCount;
    index=source.index;
    if(source.coefficients!=null){
      coefficients=new double[source.coefficients.length];
      System.arraycopy(source.coefficients,0,coefficients,0,coefficients.length);
    }
  }

  /**
   * Stream order is index, term count, the term refs, coefficient count, then the doubles. A zero
   * count leaves coefficients untouched. An IOException is printed and rethrown.
   */
  void load(DataInputStream in) throws IOException{
    try{
      index=in.readInt();
      int n=in.readInt();
      termRefs=new int[n];
      for(int i=0;i<n;i++)
        termRefs[i]=in.readInt();
      coefCount=in.readInt();
      if(coefCount!=0){
        coefficients=new double[coefCount];
        for(int i=0;i<coefCount;i++)
          coefficients[i]=in.readDouble();
      }
    }catch(IOException e){
      e.printStackTrace();
      throw e;
    }
  }

  /**
   * While this equation is being collected or evaluated, this only stores the coefficients and
   * marks it solved. Otherwise it gathers every coupled equation, solves them together, and then
   * resets their flags so the next pass starts fresh.
   */
  void solveWith(double values[],ObjectList list){
    if(inProgress){
      solved=true;
      if(values!=null)
        System.arraycopy(values,0,coefficients,0,coefCount);
    }
    else{
      if(values!=null)
        System.arraycopy(values,0,coefficients,0,coefCount);
      ObjectList equationRow=new ObjectList();
      ObjectList valueList=new ObjectList();
      // With values supplied, this equation counts as solved, so collectTerms won't run its code
      // again.
      if(values!=null)
        solved=true;
      collectTerms(equationRow,valueList);
      solveSystem(equationRow,valueList);
      for(int i=0;i<equationRow.size;i++){
        Equation eq=(Equation)equationRow.items[i];
        eq.inProgress=false;
        eq.solved=false;
      }
      // The collected equations were solved as a group, so they are removed from the caller's
      // list.
      if(list!=null){
        for(int i=0;i<equationRow.size;i++)
          list.remove(equationRow.items[i]);
      }
      equationRow=null;
      valueList=null;
    }
  }

  /**
   * Depth-first gathering of the coupled system. inProgress is set first so that cycles through
   * shared values don't revisit this equation. If its code does not call back solveWith to supply
   * coefficients, the equation is left out and inProgress is reset.
   */
  void collectTerms(ObjectList equationRow,ObjectList valueList){
    inProgress=true;
    if(!solved){
      model.applet.Execute(model,index);
      if(!solved){
        inProgress=false;
        return;
      }
    }
    equationRow.add(this);
    for(int i=0;i<termRefs.length;i++){
      int ref=termRefs[i]&0xFFFFFF;
      ValueData val=model.applet.ValDataTbl[model.varRefs[ref+1]];
      // Accepts only values with bit 0x01 set and bit 0x80 clear; 0x80 marks a value already taken
      // in this pass, so each value enters valueList once. Example: 0x01 passes, 0x81 and 0x00 do
      // not.
      if((val.flags&0x81)==1){
        // Saved before 0x80 is set; values on the network must match this exact unmarked byte to
        // join.
        byte sourceFlags=val.flags;
        val.flags|=0x80;
        valueList.add(val);
        for(int j=0;j<val.equationIndices.length;j++){
          int eqRef=val.equationIndices[j];
          Equation subEq=model.equations[eqRef];
          if(!subEq.inProgress)
            subEq.collectTerms(equationRow,valueList);
        }
        if(val.connectorIndex!=-1){
          ObjectList connected=new ObjectList();
          NetworkNode node=val.owner.connectors[val.connectorIndex];
          connected.add(node);
          if(node.links!=null){
            for(int j=0;j<node.links.size;j++)
              collectDependent((NetworkNode)node.links.items[j],equationRow,sourceFlags,valueList,connected);
          }
        }
      }
    }
  }

  /**
   * Walks a connector network, with connected as the visited set. A node without a variable passes
   * the walk on through its owner's other variable-less connectors. A node with a variable adds
   * its value when the flags equal sourceFlags exactly, pulls in that value's equations, and
   * continues along its own links.
   */
  void collectDependent(NetworkNode node,ObjectList equationRow,byte sourceFlags,ObjectList valueList,ObjectList connected){
    connected.add(node);
    SimObject host=node.owner;
    if(node.varIndex==-1){
      for(int i=0;i<host.connectors.length;i++){
        NetworkNode child=host.connectors[i];
        if (connected.indexOf(child)!=-1||child.varIndex!=-1)
          continue;
        if(child.links!=null){
          for(int j=0;j<child.links.size;j++){
            NetworkNode next=(NetworkNode)child.links.items[j];
            if(connected.indexOf(next)!=-1)
              continue;
            collectDependent(next,equationRow,sourceFlags,valueList,connected);
          }
        }
      }
    }
    else{
      int idx=host.varRefs[node.varIndex+1];
      ValueData val=host.applet.ValDataTbl[idx];
      if(val.flags==sourceFlags){
        val.flags|=0x80;
        valueList.add(val);
        for(int k=0;k<val.equationIndices.length;k++){
          int eqRef=val.equationIndices[k];
          Equation subEq=host.equations[eqRef];
          if(!subEq.inProgress)
            subEq.collectTerms(equationRow,valueList);
        }
      }
      if(node.links!=null){
        for(int k=0;k<node.links.size;k++){
          NetworkNode next=(NetworkNode)node.links.items[k];
          if(connected.indexOf(next)!=-1)
            continue;
          collectDependent(next,equationRow,sourceFlags,valueList,connected);
        }
      }
    }
  }

  /**
   * Makes the same walk as collectDependent, but only records matching values into valueList (the
   * link groups) and tags each with slot 0x8000|linkIndex, marking it as an alias of that value;
   * it changes no flags and pulls in no equations.
   */
  void collectDependentAt(NetworkNode node,ObjectList valueList,byte sourceFlags,int linkIndex,ObjectList connected){
    connected.add(node);
    SimObject host=node.owner;
    if(node.varIndex==-1){
      for(int i=0;i<host.connectors.length;i++){
        NetworkNode child=host.connectors[i];
        if (connected.indexOf(child)!=-1||child.varIndex!=-1)
          continue;
        if(child.links!=null){
          for(int j=0;j<child.links.size;j++){
            NetworkNode next=(NetworkNode)child.links.items[j];
            if(connected.indexOf(next)!=-1)
              continue;
            collectDependentAt(next,valueList,sourceFlags,linkIndex,connected);
          }
        }
      }
    }
    else{
      int idx=host.varRefs[node.varIndex+1];
      ValueData val=host.applet.ValDataTbl[idx];
      if(val.flags==sourceFlags){
        valueList.add(val);
        val.slot=0x8000|linkIndex;
      }
      if(node.links!=null){
        for(int k=0;k<node.links.size;k++){
          NetworkNode next=(NetworkNode)node.links.items[k];
          if(connected.indexOf(next)!=-1)
            continue;
          collectDependentAt(next,valueList,sourceFlags,linkIndex,connected);
        }
      }
    }
  }

  void solveSystem(ObjectList equationRow,ObjectList valueList){
    int totalLength=0;
    ObjectList linkGroups=new ObjectList();
    // Groups of linked values are separated by nulls, starting with one, so a group's bounds are
    // the neighbouring nulls.
    linkGroups.add(null);
    for(int i=0;i<valueList.size;i++){
      ValueData val=(ValueData)valueList.items[i];
      // Clearing 0x80 makes flags equal the sourceFlags bytes that the link walks compare against;
      // slot becomes the value's position.
      val.flags&=0x7F;
      val.slot=i;
    }
    for(int i=0;i<valueList.size;i++){
      ValueData val=(ValueData)valueList.items[i];
      // Values that an earlier walk already tagged as aliases are skipped, so each group is walked
      // once.
      if(val.slot<0x8000){
        byte sourceFlags=val.flags;
        if(val.connectorIndex!=-1){
          ObjectList connected=new ObjectList();
          NetworkNode node=val.owner.connectors[val.connectorIndex];
          int before=linkGroups.size;
          connected.add(node);
          collectDependentAt(node,linkGroups,sourceFlags,i,connected);
          if(before!=linkGroups.size){
            linkGroups.add(val);
            linkGroups.add(null);
          }
        }
        // Drops the alias bit in case the walk from this value's own connector tagged the value
        // itself.
        val.slot&=0x7FFF;
      }
    }
    ObjectList valueGroup=new ObjectList();
    for(int i=0;i<valueList.size;i++){
      ValueData val=(ValueData)valueList.items[i];
      totalLength+=val.count;
    }
    int indexMap[]=new int[totalLength];
    int offset=0;
    for(int i=0;i<valueList.size;i++){
      ValueData val=(ValueData)valueList.items[i];
      if((val.slot&0x8000)!=0){
        ValueData ref=(ValueData)valueList.items[val.slot&0x7FFF];
        // The upper 16 bits get the referenced value's low slot bits, which are its element offset
        // once this loop has laid that value out.
        val.slot|=(ref.slot&0x7FFF)<<16;
      }
      // The low bits become the position of the value's first element. Example: values of count 1
      // and 3 get offsets 0 and 1, valueGroup is [A,B,B,B] and indexMap is [0,0,1,2].
      val.slot=(val.slot&0xFFFF8000)+offset;
      for(int j=0;j<val.count;j++){
        valueGroup.add(val);
        indexMap[offset+j]=j;
      }
      offset+=val.count;
    }
    // Marks elements used by solved equations with 0x2000000 and elements of fixed terms with
    // 0x1000000, counting the latter to size the matrix.
    int fixedCount=0;
    for(int i=0;i<equationRow.size;i++){
      Equation eq=(Equation)equationRow.items[i];
      if(!eq.solved) continue;
      int coeffIndex=0;
      for(int j=0;j<eq.termRefs.length;j++){
        int ref=eq.termRefs[j];
        int vid=eq.model.varRefs[(ref&0xFFFFFF)+1];
        ValueData val=model.applet.ValDataTbl[vid];
        int pos=val.slot&0x7FFF;
        coeffIndex++;
        if(val.dimCount!=0){
          int element=(int)eq.coefficients[coeffIndex++];
          for(int k=1;k<val.dimCount;k++){
            // Folds the subscripts into one element index: subscripts 1 and 2 with dims[0]=4 give
            // 1*4+2=6. Results out of range are clamped to the first or last element.
            element=(int)(element*val.dims[k-1]+eq.coefficients[coeffIndex++]);
          }
          if(element<0) element=0;
          if(element>=val.count) element=val.count-1;
          pos+=element;
        }
        indexMap[pos]|=0x2000000;
        if((ref&0x1000000)!=0){
          indexMap[pos]|=0x1000000;
          fixedCount++;
        }
      }
    }
    IntList columnMap=new IntList();
    IntList indexList=new IntList();
    indexList.resize(valueGroup.size);
    for(int i=0;i<valueGroup.size;i++){
      ValueData val=(ValueData)valueGroup.items[i];
      // Non-alias and fixed elements get a new column, and columnMap records the element that owns
      // it; an alias element shares the column of the same element index in the referenced value.
      if((val.slot&0x8000)==0||(indexMap[i]&0x1000000)!=0)
        indexList.items[i]=columnMap.add(i);
      else{
        int ref=(val.slot>>16)+(indexMap[i]&0xFFFFFF);
        indexList.items[i]=indexList.items[ref];
      }
    }
    // The extra column is the right-hand side. The last row (rowIndex) only marks columns that
    // already have a link row.
    int colCount=columnMap.size+1;
    int rowCount=equationRow.size+fixedCount+colCount+1;
    if(rowCount<=colCount) rowCount=colCount+1;
    double mat[]=new double[colCount*rowCount];
    double matRef[]=new double[colCount*rowCount];
    for(int i=0;i<mat.length;i++)
      mat[i]=0;
    int rowIndex=rowCount-1;
    rowCount=0;
    // One row per solved equation; += lets repeated terms on one column add up.
    for(int i=0;i<equationRow.size;i++){
      Equation eq=(Equation)equationRow.items[i];
      if(!eq.solved) continue;
      int coeffIndex=0;
      for(int j=0;j<eq.termRefs.length;j++){
        int ref=eq.termRefs[j]&0xFFFFFF;
        int vid=eq.model.varRefs[ref+1];
        ValueData val=model.applet.ValDataTbl[vid];
        int pos=val.slot&0x7FFF;
        double coef=eq.coefficients[coeffIndex++];
        if(val.dimCount!=0){
          int element=(int)eq.coefficients[coeffIndex++];
          for(int k=1;k<val.dimCount;k++){
            element=(int)(element*val.dims[k-1]+eq.coefficients[coeffIndex++]);
          }
          if(element<0) element=0;
          if(element>=val.count) element=val.count-1;
          pos+=element;
        }
        mat[rowCount*colCount+indexList.items[pos]]+=coef;
      }
      mat[rowCount*colCount+colCount-1]=eq.coefficients[coeffIndex++];
      rowCount++;
    }
    // For each fixed connector element, adds a row with 1 in that element's column in every member
    // of its link group and a zero right-hand side, so the linked elements sum to zero. A lone
    // element is set to zero.
    for(int i=0;i<valueGroup.size;i++){
      if((indexMap[i]&0x1000000)!=0){
        ValueData val=(ValueData)valueGroup.items[i];
        if(val.connectorIndex!=-1){
          int element=indexMap[i]&0xFFFFFF;
          int pos=(val.slot&0x7FFF)+element;
          int baseIndex=indexList.items[pos];
          if(mat[rowIndex*colCount+baseIndex]!=0)
            continue;
          int idx=linkGroups.indexOf(val);
          if(idx==-1){
            mat[rowCount*colCount+baseIndex]=1;
            mat[rowIndex*colCount+baseIndex]=1;
            rowCount++;
            continue;
          }
          int startIdx=idx;
          // Scans out to the nulls around the group. Assigning rather than adding keeps a value
          // listed twice in its group at 1.
          while(startIdx>0&&linkGroups.items[startIdx-1]!=null)
            startIdx--;
          int endIdx=idx;
          while(endIdx>0&&linkGroups.items[endIdx]!=null)
            endIdx++;
          for(int k=startIdx;k<endIdx;k++){
            val=(ValueData)linkGroups.items[k];
            pos=(val.slot&0x7FFF)+element;
            baseIndex=indexList.items[pos];
            mat[rowCount*colCount+baseIndex]=1;
            mat[rowIndex*colCount+baseIndex]=1;
          }
          rowCount++;
        }
      }
    }
    // Drops rows that are multiples of an earlier row: same zero pattern and entries within a
    // relative 1E-10. Example: [2,4,6] and [1,2,3] give factor 2, so the second row goes. Rows
    // below shift up and the freed row is zeroed.
    for(int i=0;i<rowCount;i++){
      for(int j=i+1;j<rowCount;j++){
        double factor=0;
        int k;
        for(k=0;k<colCount;k++){
          double a=mat[colCount*i+k];
          double b=mat[colCount*j+k];
          if(a==0){
            if(b!=0) break;
          }
          else if(b==0)
            break;
          else if(factor==0)
            factor=a/b;
          else if(Math.abs(a-factor*b)>factor*1E-10)
            break;
        }
        if(k==colCount&&factor!=0){
          if(j+1<rowCount)
            System.arraycopy(mat,colCount*(j+1),mat,colCount*j,colCount*(rowCount-j-1));
          rowCount--;
          j--;
          for(k=0;k<colCount;k++)
            mat[colCount*rowCount+k]=0;
        }
      }
    }
    // A column with no entries gets a row pinning it to zero, so elimination doesn't fail on it.
    for(int i=0;i<colCount-1;i++){
      int j=0;
      while(j<rowCount&&mat[colCount*j+i]==0) j++;
      if(j==rowCount){
        for(int k=0;k<colCount;k++)
          mat[colCount*rowCount+k]=0;
        mat[rowCount*colCount+i]=1;
        rowCount++;
      }
    }
    // eliminate works in place, so matRef keeps the unsolved system.
    System.arraycopy(mat,0,matRef,0,colCount*rowCount);
    int result=eliminate(mat,colCount,rowCount);
    // Tries unknowns in order of smallest current absolute value, never fixed ones. Example:
    // priorities 5, 0.2 and 3 try the second, then the third, then the first. It stops at the
    // first success.
    if(result!=0){
      double priorities[]=new double[colCount-1];
      System.arraycopy(matRef,0,mat,0,colCount*rowCount);
      for(int i=0;i<colCount-1;i++){
        int idx=columnMap.items[i];
        ValueData val=(ValueData)valueGroup.items[idx];
        int element=indexMap[idx]&0xFFFFFF;
        priorities[i]=Math.abs(val.doubleValues[element]);
        if((indexMap[idx]&0x1000000)!=0)
          priorities[i]=1E+100;
      }
      // Reserves one extra row, overwritten on each try, so only one unknown is pinned at a time.
      rowCount++;
      do{
        double min=1E+100;
        int pos=0;
        for(int i=0;i<colCount-1;i++){
          if(priorities[i]<min){
            min=priorities[i];
            pos=i;
          }
        }
        if(min==1E+100) break;
        priorities[pos]=1E+100;
        for(int i=0;i<colCount;i++)
          mat[colCount*(rowCount-1)+i]=0;
        mat[(rowCount-1)*colCount+pos]=1;
        System.arraycopy(mat,0,matRef,0,colCount*rowCount);
        result=eliminate(mat,colCount,rowCount);
        if(result==0) break;
        System.arraycopy(matRef,0,mat,0,colCount*rowCount);
      }while(true);
    }
    // Prints every equation of the group as its terms and constant, then the error message naming
    // a shortage (-1) or a contradiction (1).
    if(result!=0){
      String msg="方程式計算エラー";
      if(result==-1)
        msg+="(式が不足しています)";
      else if(result==1)
        msg+="(式に矛盾があります)";
      for(int i=0;i<equationRow.size;i++){
        Equation eq=(Equation)equationRow.items[i];
        SimObject host=eq.model;
        int index=eq.index;
        String line="? "+host.getPath();
        line=line+" << ";
        int coeffIndex=0;
        for(int j=0;j<eq.termRefs.length;j++){
          if(j==0)
            line=line+ValueUtil.toNumString(eq.coefficients[coeffIndex])+"*";
          else if(eq.coefficients[coeffIndex]<0)
            line=line+"-"+ValueUtil.toNumString(-eq.coefficients[coeffIndex])+"*";
          else
            line=line+"+"+ValueUtil.toNumString(eq.coefficients[coeffIndex])+"*";
          int idx=eq.termRefs[j]&0xFFFFFF;
          line=line+host.varNames[idx];
          // Skips the coefficient and the variable's subscripts.
          coeffIndex+=1+model.applet.ValDataTbl[host.varRefs[idx+1]].dimCount;
        }
        line=line+" = "+ValueUtil.toNumString(eq.coefficients[coeffIndex]);
        line=line+" >>";
        model.applet.Print(null,line);
      }
      model.applet.Print(null,msg);
    }
    else{
      // The solution is in row rowCount. Only columns whose owning element appears in an equation
      // are written back, and unchanged values are nulled so that only changed ones are refreshed.
      for(int i=0;i<valueList.size;i++){
        ValueData val=(ValueData)valueList.items[i];
        int pos=val.slot&0x7FFF;
        boolean changed=false;
        for(int j=0;j<val.count;j++){
          int baseIndex=indexList.items[pos+j];
          if((indexMap[columnMap.items[baseIndex]]&0x2000000)!=0){
            changed|=val.doubleValues[j]!=mat[rowCount*colCount+baseIndex];
            val.doubleValues[j]=mat[rowCount*colCount+baseIndex];
          }
        }
        if(!changed) valueList.items[i]=null;
      }
      for(int i=0;i<valueList.size;i++){
        ValueData val=(ValueData)valueList.items[i];
        if(val!=null)
          val.refresh();
      }
    }
  }

  // ガウスの消去法（解は rowCount 行目に格納）: 0=解あり, -1=式不足, 1=矛盾
  int eliminate(double mat[],int colCount,int rowCount){
    // maxValue is 1E-10 times the largest pivot so far, and a best pivot that does not exceed it
    // returns -1. Example: a first pivot of 4 sets 4E-10, so a later best of 1E-12 fails. The !(>)
    // test also fails on zero or NaN.
    double maxValue=0;
    for(int i=0;i<colCount-1;i++){
      double maxAbs=0;
      int idx=0;
      for (int j=i;j<rowCount;j++){
        if(Math.abs(mat[colCount*j+i])>maxAbs){
          maxAbs=Math.abs(mat[colCount*j+i]);
          idx=j;
        }
      }
      if(!(maxAbs>maxValue))
        return -1;
      maxAbs*=1E-10;
      if(maxAbs>maxValue)
        maxValue=maxAbs;
      // Swaps rows through row rowCount, which the caller must allocate and which back
      // substitution later fills with the solution.
      if(i!=idx){
        System.arraycopy(mat,i*colCount,mat,rowCount*colCount,colCount);
        System.arraycopy(mat,idx*colCount,mat,i*colCount,colCount);
        System.arraycopy(mat,rowCount*colCount,mat,idx*colCount,colCount);
      }
      double pivot=mat[i*colCount+i];
      for(int j=i+1;j<rowCount;j++){
        if(mat[j*colCount+i]==0) continue;
        double ratio=mat[j*colCount+i]/pivot;
        for(int k=i+1;k<colCount;k++)
          mat[j*colCount+k]-=ratio*mat[i*colCount+k];
        mat[j*colCount+i]=0;
      }
    }
    for(int i=colCount-2;i>=0;i--){
      double sum=0;
      // A diagonal entry near zero leaves that unknown at 0.
      if(Math.abs(mat[i*colCount+i])>1.0E-100){
        sum=mat[i*colCount+colCount-1];
        for(int j=i+1;j<colCount-1;j++)
          sum-=mat[i*colCount+j]*mat[rowCount*colCount+j];
        sum/=mat[i*colCount+i];
      }
      mat[rowCount*colCount+i]=sum;
    }
    // A row with no coefficients left but a nonzero right-hand side means the equations
    // contradict.
    for(int i=0;i<rowCount;i++){
      double sum=0;
      for(int j=0;j<colCount-1;j++)
        sum+=Math.abs(mat[i*colCount+j]);
      if(sum<1E-10&&Math.abs(mat[i*colCount+colCount-1])>1E-10)
        return 1;
    }
    return 0;
  }

  /**
   * Runs the equation's code once to see whether it supplies coefficients, without solving. With
   * inProgress set, a nested solveWith only records the coefficients. solved is then reset and
   * inProgress restored.
   */
  boolean evaluate(){
    if(solved) return true;
    boolean wasInProgress=inProgress;
    inProgress=true;
    model.applet.Execute(model,index);
    boolean ret=solved;
    solved=false;
    inProgress=wasInProgress;
    return ret;
  }
}
