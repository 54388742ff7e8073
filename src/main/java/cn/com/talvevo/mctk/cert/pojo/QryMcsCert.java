package cn.com.talvevo.mctk.cert.pojo;

import java.io.Serializable;

/**
 * Relies on the default serialVersionUID, which is computed from the class shape, so adding or
 * renaming members changes it.
 */
public class QryMcsCert implements Serializable {
	
	/**
	 * <p>Field: userInfoId</p>
	 **/
	private String userInfoId;

	/**
	 * <p>Field: organId</p>
	 **/
	private String organId;

	/**
	 * <p>Field: certType</p>
	 **/
	private String certType;

	/**
	 * <p>Field: isAdmin</p>
	 **/
	private String isAdmin;

	/**
	 * <p>Field: iswaiting</p>
	 **/
	private String iswaiting;
	
	/**
	 * <p>Field: optTime</p>
	 **/
	private String optTime;

	/**
	 * <p>Field: certInfo</p>
	 **/
	private CertInfo certInfo;

	/**
	 * 获取证书类型
	 * @return
	 */
	public String getCertType() {
		return certType;
	}

	/**
	 * 设置证书类型
	 * @param certType
	 */
	public void setCertType(String certType) {
		this.certType = certType;
	}

	/**
	 * 获取是管理员
	 * @return
	 */
	public String getIsAdmin() {
		return isAdmin;
	}

	/**
	 * 设置是管理员
	 * @param isAdmin
	 */
	public void setIsAdmin(String isAdmin) {
		// A string rather than a boolean; no allowed values are checked here.
		this.isAdmin = isAdmin;
	}

	/**
	 * 获取iswaiting
	 * @return
	 */
	public String getIswaiting() {
		return iswaiting;
	}

	/**
	 * 设置iswaiting
	 * @param iswaiting
	 */
	public void setIswaiting(String iswaiting) {
		// Independent of CertInfo.iswaiting; the two are never synchronized here.
		this.iswaiting = iswaiting;
	}
	
	/**
	 * 获取操作时间
	 * @return
	 */
	public String getOptTime() {
		return optTime;
	}

	/**
	 * 设置操作时间
	 * @param optTime
	 */
	public void setOptTime(String optTime) {
		this.optTime = optTime;
	}
	
	/**
	 * 获取证书机构ID
	 * @return
	 */
	public String getOrganId() {
		return organId;
	}

	/**
	 * 设置证书机构ID
	 * @param organId
	 */
	public void setOrganId(String organId) {
		this.organId = organId;
	}
	
	/**
	 * 获取用户ID
	 * @return
	 */
	public String getUserInfoId() {
		return userInfoId;
	}

	/**
	 * 设置用户ID
	 * @param userInfoId
	 */
	public void setUserInfoId(String userInfoId) {
		this.userInfoId = userInfoId;
	}

	/**
	 * 获取证书信息
	 * @return
	 */
	public CertInfo getCertInfo() {
		return certInfo;
	}

	/**
	 * 设置证书信息
	 * @param certInfo
	 */
	public void setCertInfo(CertInfo certInfo) {
		// Stores the reference given. A CertInfo created through another QryMcsCert keeps that
		// other instance as its enclosing object.
		this.certInfo = certInfo;
	}
	
	
	/**
	 * A non-static inner class: each CertInfo keeps a reference to an enclosing QryMcsCert and can
	 * only be created through one, as qry.new CertInfo(). Its fields are package-private, so code
	 * in this package can read and write them without the accessors.
	 */
	public class CertInfo {
		/**
		 * <p>Field: subject</p>
		 **/
		String subject;

		/**
		 * <p>Field: certSN</p>
		 **/
		String certSN;

		/**
		 * <p>Field: notBefore</p>
		 **/
		String notBefore;

		/**
		 * <p>Field: notAfter</p>
		 **/
		String notAfter;

		/**
		 * <p>Field: subjectFromP10</p>
		 **/
		String subjectFromP10;

		/**
		 * <p>Field: authCode</p>
		 **/
		String authCode;

		/**
		 * <p>Field: applicant</p>
		 **/
		String applicant;

		/**
		 * <p>Field: createTime</p>
		 **/
		String createTime;

		/**
		 * <p>Field: validity</p>
		 **/
		String validity;

		/**
		 * <p>Field: certStatus</p>
		 **/
		String certStatus;

		/**
		 * <p>Field: iswaiting</p>
		 **/
		String iswaiting;

		/**
		 * <p>Field: downTime</p>
		 **/
		String downTime;

		/**
		 * <p>Field: archivetime</p>
		 **/
		String archivetime;

		/**
		 * <p>Field: extensionsFromP10</p>
		 **/
		String extensionsFromP10;

		/**
		 * <p>Field: doublecertsn</p>
		 **/
		String doublecertsn;

		/**
		 * <p>Field: olddoublecertsn</p>
		 **/
		String olddoublecertsn;

		/**
		 * <p>Field: authCodeUpdateTime</p>
		 **/
		String authCodeUpdateTime;

		/**
		 * <p>Field: revokeTime</p>
		 **/
		String revokeTime;

		/**
		 * <p>Field: cdpid</p>
		 **/
		String cdpid;

		/**
		 * <p>Field: ctmlName</p>
		 **/
		String ctmlName;

		/**
		 * 获取证书主题
		 * @return
		 */
		public String getSubject() {
			return subject;
		}
		
		/**
		 * 设置证书主题
		 * @param subject
		 */
		public void setSubject(String subject) {
			this.subject = subject;
		}

		
		/**
		 * 获取证书序列号
		 * @return
		 */
		public String getCertSN() {
			return certSN;
		}
		
		/**
		 * 设置证书序列号
		 * @param certSN
		 */
		public void setCertSN(String certSN) {
			this.certSN = certSN;
		}
		
		/**
		 * 获取证书生效时间
		 * @return
		 */
		public String getNotBefore() {
			// Dates here are plain strings taken as given. No parsing or format check happens,
			// unlike the Date fields of CertEntry.
			return notBefore;
		}

		/**
		 * 设置证书生效时间
		 * @param notBefore
		 */
		public void setNotBefore(String notBefore) {
			this.notBefore = notBefore;
		}

		/**
		 * 获取证书失效时间
		 * @return
		 */
		public String getNotAfter() {
			return notAfter;
		}

		/**
		 * 设置证书失效时间
		 * @param notAfter
		 */
		public void setNotAfter(String notAfter) {
			this.notAfter = notAfter;
		}

		/**
		 * 获取证书P10 主题
		 * @return
		 */
		public String getSubjectFromP10() {
			return subjectFromP10;
		}

		/**
		 * 设置证书P10 主题
		 * @param subjectFromP10
		 */
		public void setSubjectFromP10(String subjectFromP10) {
			this.subjectFromP10 = subjectFromP10;
		}
		
		/**
		 * 获取证书授权码
		 * @return
		 */
		public String getAuthCode() {
			return authCode;
		}
		
		/**
		 * 设置证书授权码
		 * @param authCode
		 */
		public void setAuthCode(String authCode) {
			this.authCode = authCode;
		}

		/**
		 * 获取证书申请者
		 * @return
		 */
		public String getApplicant() {
			return applicant;
		}

		/**
		 * 设置证书申请者
		 * @param applicant
		 */
		public void setApplicant(String applicant) {
			this.applicant = applicant;
		}
		
		/**
		 * 获取证书创建时间
		 * @return
		 */
		public String getCreateTime() {
			return createTime;
		}

		/**
		 * 设置证书创建时间
		 * @param createTime
		 */
		public void setCreateTime(String createTime) {
			this.createTime = createTime;
		}
		
		/**
		 * 获取证书有效期
		 * @return
		 */
		public String getValidity() {
			return validity;
		}

		/**
		 * 设置证书有效期
		 * @param validity
		 */
		public void setValidity(String validity) {
			// Held separately; it is not computed from notBefore and notAfter.
			this.validity = validity;
		}
		
		/**
		 * 获取证书有效状态
		 * @return
		 */
		public String getCertStatus() {
			return certStatus;
		}

		/**
		 * 设置证书有效状态
		 * @param certStatus
		 */
		public void setCertStatus(String certStatus) {
			this.certStatus = certStatus;
		}

		/**
		 * 获取iswaiting
		 * @return
		 */
		public String getIswaiting() {
			return iswaiting;
		}

		/**
		 * 设置iswaiting
		 * @param iswaiting
		 */
		public void setIswaiting(String iswaiting) {
			// Separate from QryMcsCert.iswaiting; setting one does not change the other.
			this.iswaiting = iswaiting;
		}
		
		/**
		 * 获取下载时间
		 * @return
		 */
		public String getDownTime() {
			return downTime;
		}

		/**
		 * 设置下载时间
		 * @param downTime
		 */
		public void setDownTime(String downTime) {
			this.downTime = downTime;
		}

		/**
		 * 获取archivetime
		 * @return
		 */
		public String getArchivetime() {
			return archivetime;
		}

		/**
		 * 设置 archivetime
		 * @param archivetime
		 */
		public void setArchivetime(String archivetime) {
			this.archivetime = archivetime;
		}

		/**
		 * 获取证书扩展项
		 * @return
		 */
		public String getExtensionsFromP10() {
			return extensionsFromP10;
		}

		/**
		 * 设置证书扩展项
		 * @param extensionsFromP10
		 */
		public void setExtensionsFromP10(String extensionsFromP10) {
			// A single string, not a parsed list like CertEntry's extensions; no parsing happens
			// here.
			this.extensionsFromP10 = extensionsFromP10;
		}
		
		/**
		 * 获取双证书序列号
		 * @return
		 */
		public String getDoublecertsn() {
			return doublecertsn;
		}

		/**
		 * 设置双证书序列号
		 * @param doublecertsn
		 */
		public void setDoublecertsn(String doublecertsn) {
			// Independent of certSN; no setter keeps the two in line.
			this.doublecertsn = doublecertsn;
		}
		
		/**
		 * 获取旧双证书序列号
		 * @return
		 */
		public String getOlddoublecertsn() {
			return olddoublecertsn;
		}

		/**
		 * 设置旧双证书序列号
		 * @param olddoublecertsn
		 */
		public void setOlddoublecertsn(String olddoublecertsn) {
			// Kept apart from doublecertsn; setting a new double certificate number does not move
			// the old one here.
			this.olddoublecertsn = olddoublecertsn;
		}
		
		/**
		 * 获取授权码更新时间
		 * @return
		 */
		public String getAuthCodeUpdateTime() {
			return authCodeUpdateTime;
		}

		/**
		 * 设置授权码更新时间
		 * @param authCodeUpdateTime
		 */
		public void setAuthCodeUpdateTime(String authCodeUpdateTime) {
			this.authCodeUpdateTime = authCodeUpdateTime;
		}
		
		/**
		 * 获取证书吊销时间
		 * @return
		 */
		public String getRevokeTime() {
			return revokeTime;
		}

		/**
		 * 设置证书吊销时间
		 * @param revokeTime
		 */
		public void setRevokeTime(String revokeTime) {
			this.revokeTime = revokeTime;
		}
		
		/**
		 * 获取cdpid
		 * @return
		 */
		public String getCdpid() {
			return cdpid;
		}

		/**
		 * 设置cdpid
		 * @param cdpid
		 */
		public void setCdpid(String cdpid) {
			this.cdpid = cdpid;
		}
		
		/**
		 * 获取ctmlName
		 * @return
		 */
		public String getCtmlName() {
			return ctmlName;
		}

		/**
		 * 设置ctmlName
		 * @param ctmlName
		 */
		public void setCtmlName(String ctmlName) {
			this.ctmlName = ctmlName;
		}
	}
}
